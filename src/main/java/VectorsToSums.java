/*
 * Prints the sum of the space-separated numbers on each line of the file named by the first
 * argument, one sum per line, reading while the reader reports input ready.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

public class VectorsToSums {
	public static void main(String[] args) throws Exception {
		VectorsToSums me = new VectorsToSums();
		me.start(args[0]);
	}
	
	public void start(String fileName) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		
		while (in.ready()) {
			double sum = 0.0;
			String s=in.readLine();
			StringTokenizer t = new StringTokenizer(s, " ", false);
			while (t.hasMoreTokens()) {
				double value=(new Double(t.nextToken())).doubleValue();
				sum += value;
			}
			// We have it now...
			System.out.println (sum);
		}
		in.close();
	}
}
