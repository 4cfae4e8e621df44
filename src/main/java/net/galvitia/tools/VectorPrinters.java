package net.galvitia.tools;

/** This class turns vectors into text for printing.
 */

public class VectorPrinters {

	/** The values separated by single spaces, e.g. "1 0 0". */
	public static String asString(int[] vector) {
		return FormantScheduler.implode(vector).trim();
	}

}
