package net.galvitia.neuralnet;

import java.io.Serializable;

/**
 * Whenever an input is specified, the net input of the input neuron is a
 * blend of its previous netInput (weighted by its preserve factor) and the
 * current external input.
 */
public class SimpleRecurrentNetAverager extends SimpleRecurrentNet implements
	Serializable {

    /** Each neuron's preserve factor */
    double[] preserveFactor = new double[this.numNeurons];

    /** From previous feedforward netInput. This gets averaged with input. */
    double[] previousNetInput = new double[this.numNeurons];

    /**
     * Field initializers run after super() returns, so both arrays are sized to the full unit
     * count, including context units.
     */
    public SimpleRecurrentNetAverager(long randomSeed, int numNeurons,
	    double learningRate, double momentumTerm, int[] layerBreaks) {
	super(randomSeed, numNeurons, learningRate, momentumTerm, layerBreaks);
	System.out.println("SRN-Averager 20060929-01");
    }

    public SimpleRecurrentNetAverager(long randomSeed, int numNeurons,
	    double learningRate, double momentumTerm, int[] layerBreaks,
	    double initialRandomWeightFactor) {
	super(randomSeed, numNeurons, learningRate, momentumTerm, layerBreaks,
		initialRandomWeightFactor);
	System.out.println("SRN-Averager 20060929-01");
    }

    /**
     * neuron is a raw index over all units, context units included. Only input units read their
     * factor.
     */
    public void setPreserveFactor(int neuron, double newFactor) {
	preserveFactor[neuron] = newFactor;
    }

    /** Print a more informative ASCII dump including preserve factors */
    @Override
    public String getTextRepresentation() {
	String result = "";
	result += " There are " + numContextNeurons + " context neurons.\n";
	result += " There are " + NUM_BIAS_NEURONS + " bias neurons.";
	for (int i = 0; i < numNeurons; i++) {
	    // print a newline at transitions to new layers
	    for (int j = 0; j < layerBreaks.length; j++)
		if (layerBreaks[j] == i)
		    result += "\n";
	    if (i < NUM_BIAS_NEURONS)
		result += "B";
	    else if (i < numContextNeurons + NUM_BIAS_NEURONS)
		result += "C";
	    else
		result += "N";
	    // Show preserve factor for each neuron, helpful for debugging
	    result += "(" + preserveFactor[i] + ") ";
	}
	return result;
    }

    public void resetRunningAveragers() {
	// feedforward saves netInput as the previous net input, so both are cleared.
	for (int i = 0; i < numNeurons; i++)
	    previousNetInput[i] = netInput[i] = 0;
    }

    /** Blend inputPattern with previous net input before continuing */
    @Override
    public void feedforward(double[] inputPattern) {
	// Save previous netInputs
	for (int i = 0; i < numNeurons; i++)
	    previousNetInput[i] = netInput[i];

	// set bias neuron activity
	for (int i = 0; i < NUM_BIAS_NEURONS; i++) {
	    netInput[i] = 0.0;
	}

	// Input units get preserve * previousNetInput + (1 - preserve) * newInput
	// as their net input, with a linear transfer function.

	// set input layer activity
	int inputPatternIndex = 0;
	for (int post = NUM_BIAS_NEURONS + numContextNeurons; // first
		post < numNeurons; // last
		post++) {
	    netInput[post] = 0;
	    if (inputPatternIndex < inputPattern.length) {
		// Example: preserve 0.75, previous net input 0.4 and new input 1.0 give 0.75*0.4 +
		// 0.25*1.0 = 0.55. With preserve 0 this is the plain input.
		netInput[post] += ((1 - preserveFactor[post])
			* (inputPattern[inputPatternIndex])) + preserveFactor[post]
			* previousNetInput[post];
		activity[post] = netInput[post]; // Linear transfer function
	    } else {
		// Only lower-indexed units are summed, and all of them already hold this step's activity.
		for (int pre = 0; pre < post; pre++) {
		    if (connected[pre][post]) {
			netInput[post] += weight[pre][post] * activity[pre];
		    }
		}
		activity[post] = sigmoid(netInput[post]);
	    }
	    // The index advances for every unit, so units past the input layer never read the pattern.
	    inputPatternIndex++;
	}
    }
}
