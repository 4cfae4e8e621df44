/*
 * Prints, for each line of the file named by the first argument, the value-weighted mean position
 * of its numbers as a 0-based index; an optional second argument limits the weighting to that many
 * leading values.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

public class VectorsToCenters {
	int skipLastElements = 0;
	
	public static void main(String[] args) throws Exception {
		VectorsToCenters me = new VectorsToCenters();
		// First, is there a skip elements specified?
		if (args.length>1) {
			me.skipLastElements=new Integer(args[1]).intValue();
		}
		me.start(args[0]);
	}
	
	public void start(String fileName) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		
		while (in.ready()) {
			double sum=0;
			double counter = 1;
			double divisor=0;
			int skipped=0;
			String s=in.readLine();
			StringTokenizer t = new StringTokenizer(s, " ", false);
			while (t.hasMoreTokens()) {
				double value=(new Double(t.nextToken())).doubleValue();
				if ((skipLastElements>0) && (counter>skipLastElements))
					skipped++;
				else {
					sum=sum+(value*counter);
					divisor=divisor+value;
				}
				counter++;
			}
			// Weighted mean position, converted to a 0-based index:
			double actualCenter=(sum/divisor)-1;		
			System.out.println (actualCenter);
		}
		in.close();
	}

}
