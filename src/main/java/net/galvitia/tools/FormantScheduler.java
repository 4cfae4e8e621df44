package net.galvitia.tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.StringTokenizer;

/** This class simply reads in formant frequencies for parallel formant synthesis, and writes out flat time slices. 
 * It will automatically interpolate between formants if it is given values of time, formant1, formant2, etc.
 * Values that are not scheduled are taken from a default frame.
 * @see net.galvitia.tools.KlattScheduler
 */

public class FormantScheduler {

	// These constants all reflect the fluvisynth formant sequence reading system.
	
	/** The amplitude of the voicing component */
	public static int VOICING_AMPLITUDE = 38;
	public static int FIRST_FORMANT_AMPLITUDE_PARALLEL = 24, 
					  SECOND_FORMANT_AMPLITUDE_PARALLEL = 26, 
					  THIRD_FORMANT_AMPLITUDE_PARALLEL = 28, 
					  FOURTH_FORMANT_AMPLITUDE_PARALLEL = 30;

	/** The default frame of values which fluvisynth recognizes. */
	public static int[] frame = new int[40];


	String filename;

	/**
	 * With granularity 1, file times index the arrays directly, so times must be below timesteps
	 * and channels below 5.
	 */
	int numChannels = 5, granularity = 1;
	int timesteps = 200;
	double[][] frequencies;
	double[][] amplitudes;
	
	/** Given a file name with formant values, creates a cleaned-up version
	 * ending with .freq.
	 */
	public void process(String filename) throws Exception {
		load(filename);
		interpolate();
		save(filename + ".freq");
	}

	/** Save a file to the given filename. */
	public void save(String filename) throws Exception {
		BufferedWriter b = new BufferedWriter(new FileWriter(filename));
		for (int t = 0; t < timesteps; t++) {
			for (int c = 0; c < numChannels; c++) {
				// Channel c's frequency goes to slot c*2 and, from channel 1 on, its amplitude to
				// formant c's slot 24 + (c-1)*2, so channel 2 uses slots 4 and 26.
				frame[c*2] = (int)Math.round(frequencies[c][t]);
				if (c > 0) frame[FIRST_FORMANT_AMPLITUDE_PARALLEL + (c-1)*2] = (int)Math.round(amplitudes[c][t]);
			}
			// The loop writes only slots 0 to 8 and 24 to 30; voicing slot 38 takes channel 0's
			// amplitude.
			frame[VOICING_AMPLITUDE] = (int)Math.round(amplitudes[0][t]) ;
			// The shared static frame is written out before the next step overwrites it.
			b.write(implode(frame)+"\n");
		}
		b.close();
	}

	/** Starting from 'startingFrom', this finds the next nonzero value from the given array. */
	public int findNonzero(double[] values, int startingFrom) {
		// When no later nonzero value exists, the last index is returned, so the final segment
		// ends at the last slot whatever it holds.
		for (int i = startingFrom; i < values.length; i++) {
			if (values[i] != 0) {
				return i;
			}
		}
		// Issue: if we get here, we've reached the end of the array.  We should wrap around to the beginning.
		return values.length - 1;
	}

	/** Using database of non-zero points, interpolates formant traces over time. */
	private void interpolate() {		
		for (int c = 0; c < numChannels; c++) {
			System.err.println("Channel "+c);
			int startTime = 0, endTime = 0;
			// Each point found ends one segment and starts the next, since the search resumes from
			// endTime.
			while (endTime < timesteps - 1) {
				startTime = findNonzero(frequencies[c], endTime);
				endTime = findNonzero (frequencies[c], startTime + 1);
				if (endTime == 0 || startTime == timesteps-1 || endTime - startTime <= 0) break;
				// After the channel's last point the values hold to the end.
				if (frequencies[c][endTime] == 0) {
					frequencies[c][endTime] = frequencies[c][startTime];
					amplitudes[c][endTime] = amplitudes[c][startTime];
				}
				System.err.println(" "+frequencies[c][startTime]+"Hz @ "+startTime+"ms --> "+ frequencies[c][endTime]+"Hz @ "+endTime+"ms");
				interpolate(frequencies[c], startTime, endTime);
				interpolate(amplitudes[c], startTime, endTime);
			}
		}
	}

	/** Given an array of formant values, this interpolates between a start and end point. */
	private void interpolate(double[] values, int start, int end) {
		// Endpoints stay unchanged. Example: 500 at 10 and 700 at 20 give slope 20, so slot 11
		// becomes 520 and slot 19 becomes 680.
		double slope = (values[end] - values[start]) / (end - start);
		int steps = 0;
		for (int i = start + 1; i <= end - 1; i++) {
			steps++;
			values[i] = values[start] + slope * steps;
		}
	}

	/** Loads a file of values. */
	private void load(String filename) throws Exception {
		String word = "";
		int lineNumber = 1;
		Scanner s = new Scanner(new File(filename));
		// We might have "timesteps" && "200".
		if (s.hasNext("timesteps")) {
			s.next();
			timesteps = s.nextInt();
		}
		frequencies = new double[numChannels][granularity * timesteps];
		amplitudes = new double[numChannels][granularity * timesteps];
		while (s.hasNext()) {
			word = s.next();
			if (!word.equals("channel")) {
				throw new RuntimeException("unexpected data, line "+lineNumber+".");
			}
			int channelNumber = s.nextInt();
			word = s.next();
			if (!word.equals("@")) {
				throw new RuntimeException("unexpected data, line "+lineNumber+".");
			}
			int time = s.nextInt();
			// Each entry reads "channel N @ T label FREQ label [AMP]"; the label words are skipped
			// unchecked.
			word = s.next(); // frequency
			double freq = s.nextInt();
			word = s.next(); // amplitude
			double amplitude = 100;
			// Amplitude falls back to 100 only for the last entry; mid-file, the next "channel"
			// makes nextInt throw.
			if (s.hasNext()) amplitude = s.nextInt();
			System.err.println("c="+channelNumber+" t="+time+" freq="+freq+" ampl="+amplitude);
			frequencies[channelNumber][time/granularity] = freq;
			amplitudes[channelNumber][time/granularity] = amplitude;
		}
		s.close();
	}

	public static void main(String[] args) throws Exception {

		// Generate a set of default values:
		String dummyFrame = ""
			+ "1000 70 497 0 739 0 2772 0 3364 0 4170 0 4000 0 0 0 200 40  0 40  0 20  0  " // 23
			+ "0 53 44 79 70 52 95 44 56 34 80  0 80  0  0 27 0";

		// The frame must be filled before processing, because save writes its untouched slots as
		// they are.
		frame = explodeToInts(dummyFrame, " ");
		
		if (args.length == 0) {
			System.err.println("Pass filename as first argument");
			System.exit (1);
		}
		new FormantScheduler().process(args[0]);
	}
	
	public static int[] explodeToInts(String s, String delim) {
		StringTokenizer t = new StringTokenizer(s, delim);
		// The size comes from the token count; a non-integer token stops the fill and leaves later
		// slots zero.
		int[] result = new int[t.countTokens()];
		int i = 0;
		Scanner sc = new Scanner(s);
		while (sc.hasNextInt()) {
			result [i] = sc.nextInt();
			i++;
		}
		return result;
	}	
	
	public static String implode(int[] a) {
		String result = "";
		for (int i = 0; i < a.length; i++) {
			// Every value, the last included, is followed by a space.
			result += a[i]+" ";
		}
		return result;
	}

}
