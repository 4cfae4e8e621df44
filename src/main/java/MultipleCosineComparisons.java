/*
 * Scores each network output against four meaning vectors by cosine similarity and prints the
 * scores as a grid. run reads the first line of each numbered output file as a vector, then the
 * first line of each meaning file, and passes both to cosineComparison, which builds on vdot and
 * vlen.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class MultipleCosineComparisons {
	ArrayList meanings=new ArrayList();

	public static void main(String[] args) throws Exception {
		MultipleCosineComparisons me = new MultipleCosineComparisons();
		me.run();
	}

	public void run() throws Exception {
		// First, read in all of the meanings:
		meanings.add("meaning000");
		meanings.add("meaning001");
		meanings.add("meaning002");
		meanings.add("meaning003");
		
		// The loop includes this value, so 120 files are read, stimulus000-out.txt to
		// stimulus119-out.txt, padded to the three digits of 119.
		int numStimuli = 119;
		
		int counterBetweenEnters = 0;
		for (int stimulusNumber=0; stimulusNumber<=numStimuli; stimulusNumber++) {
			String networkOutputFileName = "stimulus"+makeFileNumberFrom(stimulusNumber,numStimuli)+"-out.txt";
			
			BufferedReader aFile=new BufferedReader(new FileReader(networkOutputFileName));
			double[] aVector=readVector(aFile);
			
			for (int meaningNumber=0; meaningNumber<meanings.size(); meaningNumber++) {
				BufferedReader bFile=new BufferedReader(new FileReader((String)(meanings.get(meaningNumber))));
				double[] bVector=readVector(bFile);
				System.out.print (cosineComparison(aVector, bVector)+" ");
				bFile.close();
			}
			// Counts stimuli, not scores, so a line break follows every four stimuli and each
			// printed line holds sixteen scores.
			counterBetweenEnters++;
			if (counterBetweenEnters==meanings.size()) {
				System.out.println ("");
				counterBetweenEnters=0;
			}
			aFile.close();
		}
	}
	
	/**
	 * An all-zero vector gives 0/0 here, which prints as NaN.
	 */
	private double cosineComparison(double[] a, double[] b) {
		return vdot(a, b)/(vlen(a)*vlen(b));
	}
		
	//
	// Vector helper functions:
	//
	protected double vlen(double[] a) {
		return Math.sqrt(vdot(a, a));
	}

	protected double vdot(double[] u, double[] v)
	{
		if (u.length != v.length)
			throw new RuntimeException("Vectors must be of same length for dot product.");
		double result = 0.0;
		for (int i = 0; i < u.length; i++)
			result = result + u[i] * v[i];
		return result;
	}	

	public double[] readVector(BufferedReader file) throws Exception {
		return convertToVector(file.readLine());
	}

	public double[] convertToVector(String line) throws Exception {
		// Counts the tokens first to size the array, then tokenizes again to parse them; an empty
		// line gives a zero-length array.
		StringTokenizer t = new StringTokenizer(line, " ", false);
		int width=0;
		while (t.hasMoreTokens()) {
			width++;
			t.nextToken();
		}
		double result[]=new double[width];
		t = new StringTokenizer(line, " ", false);
		int i=0;
		while (t.hasMoreTokens()) {
			result[i]=(new Double(t.nextToken())).doubleValue();
			i++;
		}
		return result;
	}
			
	private String makeFileNumberFrom(int n, int max) {
		// For example, 7 with max 119 gives 007.
		String currentNumber=n+"";
		String maximumNumber=max+"";
		String result = currentNumber;
		int padLength=maximumNumber.length()-currentNumber.length();
		for (int i=0; i<padLength; i++)
			result="0"+result;
		return result;
	}	
}
