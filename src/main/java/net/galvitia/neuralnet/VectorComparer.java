package net.galvitia.neuralnet;

/** This class holds operations on input vectors.
 */
public class VectorComparer {

	/**
	 * Returns a copy of the vector scaled to a Euclidean length of 1. An all-zero vector (silence)
	 * has no length and comes back as zeros.
	 */
	public static double[] normalize(double[] vector) {
		double length = 0;
		for (int i = 0; i < vector.length; i++)
			length += vector[i] * vector[i];
		length = Math.sqrt(length);
		double[] result = new double[vector.length];
		for (int i = 0; i < vector.length; i++)
			if (length > 0)
				result[i] = vector[i] / length;
		return result;
	}

}
