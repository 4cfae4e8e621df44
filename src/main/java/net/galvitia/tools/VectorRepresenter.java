package net.galvitia.tools;

/** This class represents a sequence of integers such that they can be passed to an SRN for prediction.
 * SRNs are quite sensitive to the particular representation:  Many representations fail to
 * show learning when it should otherwise be easy.  This discretizes an input to one position
 * within a window, and maps the rest to zeros.
 */

public class VectorRepresenter {

	/**
	 * One-hot encoding; value must lie within [min, max]. Example: min -5, max 5, granularity 1
	 * give 11 slots, and 0 sets slot 5.
	 */
	public static int[] represent(int value, int min, int max, int granularity) {
		int numSlots = ((max - min) / granularity) + 1;
		int[] result = new int[numSlots];
		result[(value - min) / granularity] = 1;		
		return result;
	}
	
	public static void main (String[] args) {
		
		int[] result = null;
		
		int lowerBound = -5;
		int upperBound = 5;
		int granularity = 1;
		
		for (int i = lowerBound; i <= upperBound; i++) {
			result = represent(i, lowerBound, upperBound, granularity);
			System.out.println(i + " maps to [" + VectorPrinters.asString(result) + "]");
		}
		
	}
	
}
