package net.galvitia.neuralnet;

/** This class is a simple stopwatch which can count arbitrary items.  It measures total time
 * and shows average speed for the item.
 */
public class Stopwatch {
	int totalItems;
    int itemsDone;
    String itemName = "item";
    long total = 0;
    double currentEstimate = 0;
	long start = 0;
	
	/** Set the name of the item to count. */
	public void setItemName(String s) {
		itemName = s;
	}
	
	/** Start timing */
	public void start() {
		start = System.currentTimeMillis();
	}
	
	/** Stop timing and add to the total time */
	public void stop() {
		// Each start/stop pair counts as one finished item.
		total = total + (System.currentTimeMillis()-start);
		itemsDone++;
	}
	
	/** Get the current results. */
	public String getResult() {
		// Double division avoids an exception when no item is done, giving NaN or Infinity
		// instead.
		currentEstimate = total / (itemsDone * 1.0);
		return "Total time: "+total+"ms, "+currentEstimate+" ms/"+itemName;
	}
	
	/** Clear the total time */
	public void clear() {
		total = 0;
	}
	
	/** Set message to say out of this many. */
	public void setTotalItems(int t) {
		totalItems = t;
	}
	
	/** Estimate the amount of time left. */
	public String estimate() {
		// Uses the average from the last getResult call. Example: 30 items left at 2000 ms each
		// gives 1 minute.
		return "Estimate "+ ((totalItems-itemsDone) * (currentEstimate/60000))+" minutes left.";
	}
	
}
