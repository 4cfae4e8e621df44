package net.galvitia.tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Scanner;
import java.util.StringTokenizer;

/** This class attempts to read in Klatt parallel formant synthesis and generates a combination
 * of Klatt frames for use by a Klatt synthesizer.
 * Since the synthesizer reads "flat" sequences of values, this is like lining the schedule up
 * with all the trains' times to the half-second.  It fills in those inbetween values wherever any 
 * value changes, then writes the whole schedule out.
 */
public class KlattScheduler {

	/**
	 * Maps a time to a 40-slot row in which -1 marks slots the file never set.
	 */
	HashMap<Integer,double[]> data = new HashMap<Integer,double[]>();
	HashMap<String,Integer> variableNamesToIndices = new HashMap<String,Integer>();
	public static int[] defaultFrame = new int[40];

	String filename;
	
	/** Initialize the map from variable names to frame indices. */
	public KlattScheduler() {
		// Indices 0 to 39 must follow the column order of defaultFrame and of the output frame.
		variableNamesToIndices.put("F0", 0);
		variableNamesToIndices.put("AV", 1);
		variableNamesToIndices.put("F1", 2);
		variableNamesToIndices.put("B1", 3);
		variableNamesToIndices.put("F2", 4);
		variableNamesToIndices.put("B2", 5);
		variableNamesToIndices.put("F3", 6);
		variableNamesToIndices.put("B3", 7);
		variableNamesToIndices.put("F4", 8);
		variableNamesToIndices.put("B4", 9);
		variableNamesToIndices.put("F5", 10);
		variableNamesToIndices.put("B5", 11);
		variableNamesToIndices.put("F6", 12);
		variableNamesToIndices.put("B6", 13);
		variableNamesToIndices.put("FNZ", 14);
		variableNamesToIndices.put("BNZ", 15);
		variableNamesToIndices.put("FNP", 16);
		variableNamesToIndices.put("BNP", 17);
		variableNamesToIndices.put("ASP", 18);
		variableNamesToIndices.put("KOPEN", 19);
		variableNamesToIndices.put("ATURB", 20);
		variableNamesToIndices.put("TILT", 21);
		variableNamesToIndices.put("AF", 22);
		variableNamesToIndices.put("SKEW", 23);
		variableNamesToIndices.put("A1", 24);
		variableNamesToIndices.put("B1P", 25);
		variableNamesToIndices.put("A2", 26);
		variableNamesToIndices.put("B2P", 27);
		variableNamesToIndices.put("A3", 28);
		variableNamesToIndices.put("B3P", 29);
		variableNamesToIndices.put("A4", 30);
		variableNamesToIndices.put("B4P", 31);
		variableNamesToIndices.put("A5", 32);
		variableNamesToIndices.put("B5P", 33);
		variableNamesToIndices.put("A6", 34);
		variableNamesToIndices.put("B6P", 35);
		variableNamesToIndices.put("ANP", 36);
		variableNamesToIndices.put("AB", 37);
		variableNamesToIndices.put("AVP", 38);
		variableNamesToIndices.put("GAIN", 39);
	}
	

	int numChannels = 5, granularity = 1;
	int timesteps = 200;
	double[][] frequencies;
	double[][] amplitudes;
	
	double[][] arraydata;
	
	/** Read in a schedule file.  Save output to 
	 * a flat version ending in .freq
	 */
	public void process(String filename) throws Exception {
		load(filename);
		convertHashMapDataToArrays();
		// Each column is interpolated on its own between the times where it was set.
		for (int columnNumber = 0; columnNumber < 40; columnNumber++) {
			double[] column = extractColumn(arraydata, columnNumber);
			interpolate(column);
			writeColumn(column, arraydata, columnNumber);
		}
		// Defaults come after interpolation; filled in earlier, they would count as set points.
		// Row 0 is skipped here and by save.
		for (int t = 1; t < timesteps; t++) {
			setDefaults(arraydata[t]);
		}
		save(filename + ".freq");
	}

    private boolean isSeparator(String s) {
     // A separator is recognized only as a whitespace-delimited token of its own.
     if (s.equals ("|")) return true;
     if (s.equals(";")) return true;
     if (s.equals(",")) return true;
     if (s.equals("&")) return true;
     return false;
    }
	
	/** Given a 2D array of values, and an index of any column, 
	 * this copies that column out of the 2D array.
	 */
	private double[] extractColumn(double[][] array, int columnNumber) {
		double[] result = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i][columnNumber];
		}
		return result;
	}
	
	/** Given a column, and a 2D array into which it should be copied, and an index
	 * of any column to write to,
	 * this copies that column into the 2D array.
	 */
	private void writeColumn(double[] column, double[][] array, int columnNumber) {
		for (int i = 0; i < array.length; i++) {
			array[i][columnNumber] = column[i];
		}
	}	
	
	/** Save a file to the given filename. */
	public void save(String filename) throws Exception {
		BufferedWriter b = new BufferedWriter(new FileWriter(filename));
		for (int t = 1; t < timesteps; t++) {
			b.write(implode(arraydata[t]) + "\n");
		}
		b.close();
	}

	/** Starting from 'startingFrom', this finds the next nondefault value from the given array. */
	public int findNonDefault(double[] values, int startingFrom) {
		for (int i = startingFrom; i < values.length; i++) {
			// Any value of 0 or more counts as set, so a negative value from the file counts as
			// unset.
			if (values[i] >= 0) {
				return i;
			}
		}
		// Issue: if we get here, we've reached the end of the array.  We should wrap around to the beginning.
		return values.length - 1;
	}

	/** Copies data from the temporary hashmap to the array used in calculation. */
	private void copyRowFromTo(double[] a, double[] b) {
		for (int i = 0; i < a.length; i++) {
			b[i] = a[i];
		}
	}	

	/** Converts from having a hashmap of data to an array.  It does this by first dimensioning 
	 * the array to 'timesteps' and number of components.
	 */
	private void convertHashMapDataToArrays() {
		// Entries at times of timesteps or later are never copied.
		arraydata = new double[timesteps][40];
		for (int t = 0; t < timesteps; t++) {
			if (data.get(t) != null) {
				copyRowFromTo(data.get(t), arraydata[t]);	
			} else {
				setDefaultFlags(arraydata[t]);
			}
		}
	}
	
	private void interpolate(double[] values) {
		int startTime = 0, endTime = 0;
		while (endTime < timesteps - 1) {
			startTime = findNonDefault(values, endTime);
			endTime = findNonDefault(values, startTime + 1);
			// If no later point is set, the slots after the last one stay unset and take defaults.
			if (endTime == 0 || startTime == timesteps-1 || endTime - startTime <= 0 || values[endTime] < 0) break;
			interpolate(values, startTime, endTime);
		}
	}	

	/** Given an array of formant values, this interpolates between a start and end point. */
	private void interpolate(double[] values, int start, int end) {
		double slope = (values[end] - values[start]) / (end - start);
		int steps = 0;
		for (int i = start + 1; i <= end - 1; i++) {
			steps++;
			values[i] = values[start] + slope * steps;
		}
	}

	/** Loads a file of values.  The word 't' sets the current time, and each
	 * following variable assignment is recorded at that time.
	 */
	private void load(String filename) throws Exception {
		// Assignments before the first "t" entry go to time 1.
		int currentTime = 1;
		Scanner s = new Scanner(new File(filename));
		// We might have "timesteps" && "200".
		if (s.hasNext("timesteps")) {
			s.next();
			timesteps = s.nextInt();
		}
		frequencies = new double[numChannels][granularity * timesteps];
		amplitudes = new double[numChannels][granularity * timesteps];
		while (s.hasNext()) {
			String nextToken = s.next();
			while (isSeparator(nextToken)) nextToken = s.next();
			if (nextToken.equals ("t")) {
				// Skips the "=" after "t"; assignments also need "=" as a separate token, as in
				// "NAME = VALUE".
				s.next();
				currentTime = s.nextInt();
				continue;
			}
			// We're now assured of getting a variable name unless tokens have gotten crossed up.
			String variableName = nextToken;
			s.next(); // '='
			// Values must be integers; a decimal makes nextInt throw.
			int value = s.nextInt();
			setVariable (currentTime, variableName, value);
		}
		s.close();
	}
	
	/** Sets a single variable or command. 
	 * time The time at which the variable should be set.
	 * variableName The variable to be set.  If this is not the name of a variable or parameter to Klatt, 
	 * 		the method throws an exception saying exactly what variable name was passed.
	 * value The value to which the variable should be set.
	 */
	public void setVariable(int time, String variableName, int value) {
		double[] row = null;
		// A new row starts with every slot marked unset.
		if (data.get(time) == null) {
			row = new double[40];
			setDefaultFlags(row);
		} else {
			row = data.get(time);
		}

		if (variableNamesToIndices.get(variableName) == null) {
			throw new RuntimeException("\nUnknown variable "+variableName+" was used.");
		}
		
		// A repeated assignment at the same time overwrites the earlier one.
		row[variableNamesToIndices.get(variableName)] = value;
		
		data.put(time, row);
	}	
	
	/** This sets some defaults flags throughout a given member of the array.  The
	 * result of setting up this array is that the system will know when it encounters
	 * a value in the array we actually set.
	 */
	private void setDefaultFlags(double[] row) {
		for (int i = 0; i < row.length; i++) {
			row[i] = -1;
		}		
	}
	
	/** This sets the default values of the row to have at least the parameters Klatt wants. */
	private void setDefaults(double[] row) {
		for (int i = 0; i < row.length; i++) {
			// Only unset slots take defaults; without the setup in main, defaultFrame is all
			// zeros.
			if (row[i] < 0) {
				row[i] = defaultFrame[i];
			}
		}		
	}

	public static void main(String[] args) throws Exception {

		// Generate a set of default values:
		String dummyFrame = ""
			+ "1000 70 250 0 1250 0 3000 0 3500 0 4170 0 4000 0 0 0 200 40 0 40 0 20 0 " 
			+ "0 60 44 60 70 60 95 60 56 60 80 0 80 0 0 60 0 ";

		defaultFrame = explodeToInts (dummyFrame, " ");
		if (args.length == 0) {
			System.err.println("Pass filename as first argument");
			System.exit (1);
		}
		new KlattScheduler().process(args[0]);
	}

 	public static int[] explodeToInts(String s, String delim) {
		StringTokenizer t = new StringTokenizer(s, delim);
		int[] result = new int[t.countTokens()];
		int i = 0;
		Scanner sc = new Scanner(s);
		while (sc.hasNextInt()) {
			result [i] = sc.nextInt();
			i++;
		}
		return result;
	}

	public static String implode(double[] a) {
		String result = "";
		for (int i = 0; i < a.length; i++) {
			// The cast truncates toward zero, so 497.6 is written as 497.
			result += ((int) a[i]) +" ";
		}
		return result;
	}

}
