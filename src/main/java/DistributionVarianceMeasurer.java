/*
 * For each stimulus index from 0 up to numberOfStimuli-1, run reads the stimulus's data properties
 * file and uses its integer center2 value as a group key. It then reads one numeric line, at the
 * chosen time step, from that stimulus's centersOutput and centersDesired files. The two values go
 * into per-key lists that grow in step, so position i in both lists refers to the same stimulus.
 * run prints per-key shifts, then means and variances of the desired and observed values, with
 * keys in descending order. numberOfStimuli must be set before run, because the data file names
 * are padded to its digit count.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
This program measures the variance of a Perceived distribution, based
on the files N.centersOutput and N.centersDesired of each stimulus.

The program accepts the following command line arguments:
<pre>numStimuli timeStepToMeasure
</pre>
The output of the program is in the following format:
<pre>
Shifts for each Distribution Center
key originalCenter shift
...

Original Means:
1  1.92
2  3.84
3  7.68

Observed Means:
1  4.04
2  5.02
3  6.23

Original Variances:
1  ...
2  ...
3  ...

Observed Variances:
1  ...
2  ...
3 ...
</pre>
*/
public class DistributionVarianceMeasurer
{
    public static void main(String[] args) throws Exception
    {
		// Arguments beyond the second are ignored, and an argument that is not an integer makes
		// new Integer throw NumberFormatException.
		if (args.length<2)
			throw new RuntimeException("\nUsage: java DistributionVarianceMeasurer numStimuli timestep <----\n");        

		Integer numberOfStimuli = new Integer(args[0]);
		Integer timestepToMeasure = new Integer(args[1]);
		
    	DistributionVarianceMeasurer me = new DistributionVarianceMeasurer();
    	me.numberOfStimuli = numberOfStimuli;
    	me.timeStepToMeasure = timestepToMeasure;
    	me.run();
    }    

    private int numberOfStimuli = 0;
    private int timeStepToMeasure = 0;
    
    public void setNumberOfStimuli(Integer n)
    {
    	numberOfStimuli = n;
    }

	/**
	 * For each key, walks the desired list in order and prints the key, the desired center and
	 * observed minus desired, but only when the desired value differs from the previous entry. A
	 * run of equal consecutive desired values therefore prints once, using its first stimulus:
	 * desired 5,5,7 with observed 6,4,7 prints "k 5.0 1.0" and "k 7.0 0.0".
	 */
	private void showShiftsForEachDistributionCenter (HashMap observedCenters, HashMap originalCenters, int timeStepToMeasure)
	{
		System.out.println("Shifts for each Distribution Center");
		
		Iterator distributionCenters = observedCenters.keySet().iterator();
		while (distributionCenters.hasNext())
		{
			Object key = distributionCenters.next();
			List originalValues = (List) originalCenters.get(key);
			List observedValues = (List) observedCenters.get(key);
			
			// Starting from -1 makes the first entry print unless its desired value is itself -1.
			double alreadyShown = -1;
			for (int i=0; i<originalValues.size(); i++)
			{
				double originalCenter  = ((Double)originalValues.get(i)).doubleValue();
				double perceivedCenter = ((Double)observedValues.get(i)).doubleValue();

				if (originalCenter!=alreadyShown)
				{
					System.out.println(key+" "+originalCenter+" "+(perceivedCenter-originalCenter)+" " );
				}
				alreadyShown = originalCenter;
			}
			
			System.out.println("");
		}
	}

    public void run() throws Exception
	{
		HashMap observedCenters = new HashMap();
		HashMap originalCenters = new HashMap();
		
		// With 250 stimuli, index 4 reads data004, while the center files use unpadded names such
		// as 4.centersOutput.
		for (int i=0; i<numberOfStimuli; i++)	
		{
			Properties data = new Properties();
			FileInputStream dataFile = new FileInputStream(dataFilenameFor(i));
			data.load(dataFile);
			dataFile.close();
			
			//stimuli are grouped by their second center
			Integer key = new Integer(data.getProperty("center2")); 
			// Both maps receive exactly one value per stimulus under the same key, which keeps
			// their lists index-aligned for the shift report.
			addToList(observedCenters, key, getNetworkOutputCenterAtTime(i, timeStepToMeasure));
			addToList(originalCenters, key, getDesiredOutputCenterAtTime(i, timeStepToMeasure));
		}

		showShiftsForEachDistributionCenter (observedCenters, originalCenters, timeStepToMeasure);
		
		// sum1 totals the observed values and sum2 the desired values, and both are reset for each
		// key; observed values 4 and 6 give a mean of 5.
		double sum1 = 0, sum2 = 0;
		HashMap originalAverages = new HashMap();
		HashMap observedAverages = new HashMap();
		Iterator i = observedCenters.keySet().iterator();
		while (i.hasNext())
		{
			Integer key = (Integer) i.next();
			sum1 = 0;
			sum2 = 0;
			
			List observedValues = (List) observedCenters.get(key);
			List originalValues = (List) originalCenters.get(key);
			
			Iterator j1 = observedValues.iterator();
			Iterator j2 = originalValues.iterator();

			while (j1.hasNext())
				sum1 += ((Double) j1.next()).doubleValue();
			while (j2.hasNext())
				sum2 += ((Double) j2.next()).doubleValue();
			
			observedAverages.put(key, new Double(sum1/observedValues.size()));
			originalAverages.put(key, new Double(sum2/originalValues.size()));
		}
			
		// Population variance divides the squared deviations from the key's mean by the count:
		// values 4 and 6 with mean 5 give (1+1)/2 = 1.
		HashMap originalVariances = new HashMap();
		HashMap observedVariances = new HashMap();
		i = observedCenters.keySet().iterator();
		while (i.hasNext())
		{
			Object key = i.next();
			
			sum1 = 0;
			sum2 = 0;
			
			double mean1 = ((Double)observedAverages.get(key)).doubleValue();			
			double mean2 = ((Double)originalAverages.get(key)).doubleValue();
			
			List observedValues = (List) observedCenters.get(key);
			List originalValues = (List) originalCenters.get(key);
			
			Iterator j1 = observedValues.iterator();
			Iterator j2 = originalValues.iterator();
			
			while (j1.hasNext())
				sum1 += Math.pow(mean1-((Double)j1.next()).doubleValue(),2);
			while (j2.hasNext())
				sum2 += Math.pow(mean2-((Double)j2.next()).doubleValue(),2);
			
			observedVariances.put(key, new Double(sum1/observedValues.size()));	
			originalVariances.put(key, new Double(sum2/originalValues.size()));
		}
				
		System.out.println("Original Means:\n"		+ sortedPrint(originalAverages));
		System.out.println("Observed Means:\n"		+ sortedPrint(observedAverages));
		System.out.println("Original Variances:\n"  + sortedPrint(originalVariances));
		System.out.println("Observed Variances:\n"  + sortedPrint(observedVariances));
	}
	
	/**
	 * Creates the key's list on first use, and re-storing it on every call is harmless because it
	 * is the same list object.
	 */
	private void addToList(HashMap map, Integer key, Object value)
	{
		List list = (List) map.get(key);
		if (list == null)
			list = new ArrayList();
		list.add(value);
		map.put(key,list);
	}
	
	/**
	 * Sorts the Integer keys in natural order and then reverses them, so the largest key prints
	 * first, each entry on its own line as "key  value".
	 */
	private String sortedPrint(HashMap h)
	{
		String result = "";
		ArrayList keys = new ArrayList();
		keys.addAll(h.keySet());
		Collections.sort(keys);
		Collections.reverse(keys);
		Iterator i = keys.iterator();
		while (i.hasNext())
		{
			Object key = i.next();
			result += "\n";
			result += key+"  ";
			result += h.get(key);
		}
		return result+"\n";
	}
	
	private Double getNetworkOutputCenterAtTime (int stimulusNumber, int timeStepToMeasure) throws Exception
	{
		return getValueFromLine(outputFilenameFor(stimulusNumber, "Output"), timeStepToMeasure);
	}
	
	private Double getDesiredOutputCenterAtTime (int stimulusNumber, int timeStepToMeasure) throws Exception
	{
		return getValueFromLine(outputFilenameFor(stimulusNumber, "Desired"), timeStepToMeasure);
	}
	
	/**
	 * Skips lineNumber lines first, so line numbers are zero-based and 0 reads the first line. If
	 * the file is shorter, readLine yields null and parsing throws; the error is reported with the
	 * file name and then rethrown.
	 */
	private Double getValueFromLine(String filename, int lineNumber) throws Exception 
	{
		 BufferedReader f = new BufferedReader(new FileReader(filename));
		 for (int i=0; i<lineNumber; i++)
		 	f.readLine();
		 String line = f.readLine();
		 f.close();
		 try
		 {
		 	return new Double(line);
		 }
		 catch (Exception e)
		 {
		 	System.err.println("\nCaught error while reading file "+filename+" where the line was "+line+"\n");
		 	throw e;
		 }
	}
	
	private String outputFilenameFor(int stimulusNumber, String addon)
	{
		return stimulusNumber+".centers"+addon;
	}
	
	private String dataFilenameFor(int stimulusNumber)
	{
		return filenameFor("data", stimulusNumber, "");
	}
	
	private String stimulusFilenameFor(int stimulusNumber)
	{
		return filenameFor("stimulus", stimulusNumber, "");
	}	
	
	/**
	 * With numberOfStimuli 250 (three digits) and stimulus 4, two zeroes are added, giving
	 * data004; an index with as many digits or more gets no padding.
	 */
	private String filenameFor(String filePrefix, int stimulusNumber, String fileSuffix)
	{
		String numericalPrefix = new String();
		int maxNumDigits = (numberOfStimuli+"").length();
		int numDigits = (stimulusNumber+"").length();
		
		int zeroesRequired = maxNumDigits-numDigits;
		for (int i=0; i<zeroesRequired; i++)
			numericalPrefix += "0";
		
		return filePrefix+numericalPrefix+stimulusNumber+fileSuffix;
	}

}
