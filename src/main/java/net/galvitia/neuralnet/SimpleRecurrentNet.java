package net.galvitia.neuralnet;

import java.io.Serializable;
import java.util.Random;

/**
 * Simple recurrent network whose unit indices run bias units, then context units, then the layers
 * given by layerBreaks. After each backpropogate() the first hidden layer's activities are copied
 * into the context units, which feed that hidden layer on the next feedforward().
 */
public class SimpleRecurrentNet implements Serializable {

    Random randomNumberGenerator;
    int numNeurons;
    double learningRate;
    double momentumTerm;

    double activity[];
    double netInput[];
    protected double weight[][];
    boolean connected[][];
    double totalDeltaWij[][];
    boolean enableBatchUpdate = false;
    double initialRandomWeightFactor = 0.01;
    /** Exclusive end index of each layer. */
    int[] layerBreaks;

    /**
     * At 0, every loop over bias units is skipped and every offset by this constant adds nothing.
     */
    public static final int NUM_BIAS_NEURONS = 0;

    public static final double BIAS_ACTIVATION = 0;

    /**
     * If the serialized form changes, change this value.
     */
    public static final long serialVersionUID = 2564253280646345832L;

    /* Srn stuff */
    /**
     * The number of context units equals the number of units in the first
     * hidden layer.
     */
    int numContextNeurons;

    /**
     * Store the weight changes from the previous backpropogate() in order to
     * calculate the momentum effect.
     */
    double[][] previousDeltaWij;

    /** Accumulate across the training epoch */
    double sumSquaredError;

    /**
     * Leaves all arrays null, so init() must run before feedforward() or training.
     */
    public SimpleRecurrentNet() {

    }

    public SimpleRecurrentNet(long randomSeed, int numNeurons,
	    double learningRate, double momentumTerm, int[] layerBreaks,
	    double newInitialRandomWeightFactor) {
	// Must be set before init(), which draws the initial weights using it.
	initialRandomWeightFactor = newInitialRandomWeightFactor;
	init(randomSeed, numNeurons, learningRate, momentumTerm, layerBreaks);
    }

    /**
     * Arrange bias neurons first, then context neurons, then the layers given
     * by layerBreaks.
     */
    public SimpleRecurrentNet(long randomSeed, int numNeurons,
	    double learningRate, double momentumTerm, int[] layerBreaks) {
	init(randomSeed, numNeurons, learningRate, momentumTerm, layerBreaks);
    }

    public void init(long randomSeed, int numNeurons, double learningRate,
	    double momentumTerm, int[] layerBreaks) {
	randomNumberGenerator = new Random(randomSeed);
	System
		.out.println("SimpleRecurrentNet 3.1 created with random seed "
			+ randomSeed + ". First random number is: ");
	// This draw consumes the first value of the sequence, so the weights start from the second
	// value. Removing it changes every initial weight for a given seed.
	System.out.println(randomNumberGenerator.nextDouble());

	/* number of context units = number of neurons in the first hidden layer */
	numContextNeurons = layerBreaks[1] - layerBreaks[0];
	System.out.println("numContextNeurons = " + numContextNeurons);

	// Example: layerBreaks {3, 8, 10} with numNeurons 10 gives 5 context units, arrays of size 15,
	// and stored breaks {8, 13, 15}. When numNeurons equals the last break, the final stored break
	// equals the array size.
	netInput = new double[numNeurons + NUM_BIAS_NEURONS
		+ numContextNeurons];
	activity = new double[numNeurons + NUM_BIAS_NEURONS
		+ numContextNeurons];
	weight = new double[numNeurons + NUM_BIAS_NEURONS + numContextNeurons][numNeurons
		+ NUM_BIAS_NEURONS + numContextNeurons];
	connected = new boolean[numNeurons + NUM_BIAS_NEURONS
		+ numContextNeurons][numNeurons + NUM_BIAS_NEURONS
		+ numContextNeurons];
	previousDeltaWij = new double[numNeurons + NUM_BIAS_NEURONS
		+ numContextNeurons][numNeurons + NUM_BIAS_NEURONS
		+ numContextNeurons];

	System.out.println("Layerbreaks initially are:"
		+ vectorToText(layerBreaks));
	// Shifting every break by the context count makes layer 0 cover the context units as well as
	// the inputs, so setUpConnectivity links the context units to the first hidden layer.
	this.layerBreaks = incrementAllBy(layerBreaks, NUM_BIAS_NEURONS
		+ numContextNeurons);
	System.out.println("Layerbreaks final are:"
		+ vectorToText(this.layerBreaks));

	this.numNeurons = numNeurons + NUM_BIAS_NEURONS + numContextNeurons;
	this.learningRate = learningRate;
	this.momentumTerm = momentumTerm;

	setUpConnectivity();
	System.out.println("NUMNEURONS = " + this.numNeurons);
	System.out
		.println("totalDeltaWij initialized in case of batchUpdate...");
	// Allocated even outside batch mode, so setBatchUpdate(true) can be switched on at any time.
	totalDeltaWij = new double[this.numNeurons][this.numNeurons];
    }

    public void setBatchUpdate(boolean newValue) {
	System.out.print("enableBatchUpdate changed from " + enableBatchUpdate
		+ " to ");
	enableBatchUpdate = newValue;
	System.out.println(enableBatchUpdate);
    }

    /**
     * Fully connect each layer with the layer above. Bias neurons are fully
     * connected with all other neurons (except ones from previous layers)
     */
    public void setUpConnectivity() {
	// fully connect between contiguous layers
	for (int sourceLayer = 0; sourceLayer < layerBreaks.length; sourceLayer++) {
	    // For the last layer, destLayer is past the end and inLayer returns false, so no outgoing
	    // connections are made from it.
	    int destLayer = sourceLayer + 1;
	    for (int pre = 0; pre < numNeurons; pre++) {
		for (int post = 0; post < numNeurons; post++) {
		    if (inLayer(sourceLayer, pre) && inLayer(destLayer, post)) {
			connected[pre][post] = true;
			weight[pre][post] = smallRandomWeight();
		    }
		}
	    }
	}

	// connect bias neurons to upper layers, non inclusive
	for (int pre = 0; pre < NUM_BIAS_NEURONS; pre++) {
	    // don't connect to bias neurons themselves...
	    for (int destLayer = 1; destLayer < layerBreaks.length; destLayer++) {
		for (int post = 0; post < numNeurons; post++) {
		    if ((inLayer(destLayer, post))) {
			connected[pre][post] = true;
			weight[pre][post] = smallRandomWeight();
		    }
		}
	    }
	}
    }

    /** Is the specified neuron in the specified layer? */
    private boolean inLayer(int layerNumber, int neuronNumber) {
	// Layer 0 starts after the bias units, and every other layer starts at the previous break.
	if (layerNumber >= layerBreaks.length)
	    return false;
	if (layerNumber == 0) {
	    if (neuronNumber >= NUM_BIAS_NEURONS
		    && neuronNumber < layerBreaks[0])
		return true;
	} else if (neuronNumber >= layerBreaks[layerNumber - 1]
		&& neuronNumber < layerBreaks[layerNumber])
	    return true;
	return false;
    }

    private boolean isContextNeuron(int neuronNumber) {
	if ((neuronNumber >= NUM_BIAS_NEURONS)
		&& (neuronNumber < NUM_BIAS_NEURONS + numContextNeurons))
	    return true;
	return false;
    }

    /**
     * Load the activation levels from the input pattern into the first
     * non-context units, then propagate activity through the remaining units.
     */
    public void feedforward(double[] inputPattern) {
	// set bias neuron activity
	for (int i = 0; i < NUM_BIAS_NEURONS; i++) {
	    netInput[i] = BIAS_ACTIVATION;
	    activity[i] = BIAS_ACTIVATION;
	}

	// set input layer activity
	int inputPatternIndex = 0;
	// Units are computed in index order. The first inputPattern.length units after the context
	// units take the pattern directly, and extra pattern values are ignored. Context units keep
	// the values copied in the previous backpropogate().
	for (int post = NUM_BIAS_NEURONS + numContextNeurons; // first
		post < numNeurons; // last
		post++) {
	    activity[post] = 0;
	    netInput[post] = 0;

	    if (inputPatternIndex < inputPattern.length) {
		netInput[post] = inputPattern[inputPatternIndex];
		activity[post] = inputPattern[inputPatternIndex];
		inputPatternIndex++;
	    } else {
		for (int pre = 0; pre < numNeurons; pre++) {
		    if (connected[pre][post])
			netInput[post] += weight[pre][post] * activity[pre];
		}
		activity[post] = sigmoid(netInput[post]);
	    }
	}
    }

    public double[][] getDerivativeAgainstWeights(double[] targetPattern) {
	double deltaWij[][] = new double[numNeurons][numNeurons];
	double error[] = new double[numNeurons];
	int i = 0;
	int j = 0;

	// Calculate error for output layer, assumes just one layer equals length
	// of targetPattern
	// Must start i at numNeurons-1
	j = targetPattern.length - 1;
	// Output units are the last targetPattern.length neurons, matched to targets from the end.
	for (i = numNeurons - 1; i >= numNeurons - targetPattern.length; i--) {
	    error[i] = (targetPattern[j] - activity[i])
		    * sigmoidDerivative(activity[i]);
	    j--;
	}

	// At this point i is one below the first output unit.
	int lastNonOutputUnit = i;

	// Calculate error for hidden layers (starting at i = lastNonOutputUnit
	// from above)
	for (i = lastNonOutputUnit; i >= NUM_BIAS_NEURONS; i--) {
	    error[i] = 0;
	    // Only units above i receive from i, so their errors are already final when i is processed
	    // in descending order.
	    for (j = i + 1; j < numNeurons; j++) {
		if (connected[i][j])
		    error[i] = error[i] + error[j] * (weight[i][j]);
	    }
	    error[i] = error[i] * sigmoidDerivative(activity[i]);
	}

	// for all pairs of connected neurons, compute weight changes...
	for (int pre = 0; pre < numNeurons; pre++)
	    for (int post = 0; post < numNeurons; post++)
		if (connected[pre][post])
		    deltaWij[pre][post] = learningRate * activity[pre]
			    * error[post];
	return deltaWij;
    }

    /**
     * Sum squared error accumulated over all patterns passed to
     * backpropogate() since the last call to clearSSEMeasure().
     */
    public double getSumSquaredError() {
	return sumSquaredError;
    }

    /**
     * Update the connection weights between neurons
     */
    public void backpropogate(double[] targetPattern) {
	// accumulate the sum squared error for this pattern
	{
	    int j = 0;
	    // Uses the activity left by the latest feedforward(), so the error is measured before the
	    // weights change.
	    for (int i = numNeurons - targetPattern.length; i < numNeurons; i++) {
		sumSquaredError += (targetPattern[j] - activity[i])
			* (targetPattern[j] - activity[i]);
		j++;
	    }
	}
	// Online mode applies the change now. Batch mode only accumulates it until
	// batchUpdateWeights() is called.
	if (!enableBatchUpdate) {
	    double[][] deltaWij = getDerivativeAgainstWeights(targetPattern);
	    updateWeights(deltaWij);
	} else {
	    // else enableBatchUpdate is true; accumulate deltaWijs for all
	    // patterns for this epoch
	    sumInto(totalDeltaWij, getDerivativeAgainstWeights(targetPattern));
	}

	// The copy happens after the update so the next feedforward() sees this step's hidden activity
	// in the context units.
	copyHiddenExcitationToContextUnits();
    }

    private void sumInto(double[][] accumulator, double[][] addend) {
	for (int i = 0; i < accumulator.length; i++) {
	    for (int j = 0; j < accumulator[0].length; j++) {
		accumulator[i][j] = accumulator[i][j] + addend[i][j];
	    }
	}
    }

    private double[][] sum(double[][] left, double[][] right) {
	double[][] result = new double[left.length][left[0].length];
	for (int i = 0; i < left.length; i++) {
	    for (int j = 0; j < left[0].length; j++) {
		result[i][j] = left[i][j] + right[i][j];
	    }
	}
	return result;
    }

    public void batchUpdateWeights() {
	updateWeights(totalDeltaWij);
	// A fresh array is needed because updateWeights writes the momentum-adjusted values back into
	// the array it is given.
	totalDeltaWij = new double[numNeurons][numNeurons]; // reset totals!
    }

    private void updateWeights(double deltaWij[][]) {
	// for all pairs of connected neurons, update weights with momentum...
	for (int pre = 0; pre < numNeurons; pre++)
	    for (int post = 0; post < numNeurons; post++)
		if (connected[pre][post]) {
		    // The stored previous change includes momentum: a delta of 0.1, momentum 0.9 and a
		    // previous change of 0.2 give 0.28, which then becomes the next previous change.
		    deltaWij[pre][post] = deltaWij[pre][post] + momentumTerm
			    * previousDeltaWij[pre][post];
		    weight[pre][post] = weight[pre][post] + deltaWij[pre][post];
		    previousDeltaWij[pre][post] = deltaWij[pre][post];
		}
    }

    /**
     * Copy one-to-one from the first hidden layer units to context units.
     */
    public void copyHiddenExcitationToContextUnits() {
	// With NUM_BIAS_NEURONS at 0 this reads layerBreaks[0], the first unit of the first hidden
	// layer, so context unit k receives hidden unit k.
	int hiddenLayerIndex = layerBreaks[NUM_BIAS_NEURONS];
	for (int contextNeuron = NUM_BIAS_NEURONS; contextNeuron < NUM_BIAS_NEURONS
		+ numContextNeurons; contextNeuron++) {
	    activity[contextNeuron] = activity[hiddenLayerIndex];
	    hiddenLayerIndex++;
	}
    }

    public void clearSSEMeasure() {
	sumSquaredError = 0;
    }

    public void clearContextUnits() {
	for (int contextNeuron = NUM_BIAS_NEURONS; contextNeuron < NUM_BIAS_NEURONS
		+ numContextNeurons; contextNeuron++) {
	    // After this, the next feedforward() gets no recurrent input.
	    activity[contextNeuron] = 0;
	    netInput[contextNeuron] = 0;
	}
    }

    protected double sigmoid(double x) {
	return 1 / (1 + Math.exp(-x));
    }

    protected double sigmoidDerivative(double x) {
	// Expects a sigmoid output, not a net input: 0.5 gives 0.25, the maximum slope.
	return x * (1 - x);
    }

    private double smallRandomWeight() {
	// Uniform in [-f/2, f/2), so the default 0.01 gives weights within ±0.005.
	return initialRandomWeightFactor * (randomNumberGenerator.nextDouble() - 0.5);
    }

    public boolean isConnected(int i, int j) {
	return connected[i + NUM_BIAS_NEURONS + numContextNeurons][j
		+ NUM_BIAS_NEURONS + numContextNeurons];
    }

    public void setWeight(int i, int j, double value) {
	weight[i][j] = value;
    }

    public void disconnect(int pre, int post) {
	connected[pre + NUM_BIAS_NEURONS + numContextNeurons][post
		+ NUM_BIAS_NEURONS + numContextNeurons] = false;
    }

    public double getActivity(int i) {
	// Index 0 is the first unit after the context units, i.e. the first input unit.
	return activity[i + NUM_BIAS_NEURONS + numContextNeurons];
    }

    /** Outputs are just the last ones */
    public double[] getOutputLayerActivity() {

	// The second-last break is where the last layer starts.
	int firstOutputNeuron = layerBreaks[layerBreaks.length - 1 - 1];
	double[] result = new double[numNeurons - firstOutputNeuron];
	int j = 0;
	for (int i = firstOutputNeuron; i < numNeurons; i++) {
	    result[j] = activity[i];
	    j++;
	}
	return result;
    }

    private int[] incrementAllBy(int[] values, int value) {
	int[] result = new int[values.length];
	for (int i = 0; i < values.length; i++) {
	    result[i] = value + values[i];
	}
	return result;
    }

    public void setLearningRate(double newRate) {
	learningRate = newRate;
    }

    public void setMomentumTerm(double newMomentum) {
	momentumTerm = newMomentum;
    }

    public double getLearningRate() {
	return learningRate;
    }

    public double getMomentumTerm() {
	return momentumTerm;
    }

    public void copyWeightsTo(Perceptron p) {
	for (int i = 0; i < numNeurons; i++)
	    for (int j = 0; j < numNeurons; j++)
		p.setWeight(i, j, weight[i][j]);
    }

    public String getTextRepresentation() {
	String result = "";
	// A newline precedes each unit whose index starts a layer. B, C and N mark bias, context and
	// other units.
	for (int i = 0; i < numNeurons; i++) {
	    // print a newline at transitions to new layers
	    for (int j = 0; j < layerBreaks.length; j++)
		if (layerBreaks[j] == i)
		    result += "\n";
	    if (i < NUM_BIAS_NEURONS)
		result += "B ";
	    else if (i < numContextNeurons + NUM_BIAS_NEURONS)
		result += "C ";
	    else
		result += "N ";
	}
	return result;

    }

    private String vectorToText(double[] values) {
	String result = "";
	for (int i = 0; i < values.length; i++)
	    result += values[i] + " ";
	return result + "\n";
    }

    private String vectorToText(int[] values) {
	String result = "";
	for (int i = 0; i < values.length; i++)
	    result += values[i] + " ";
	return result + "\n";
    }

    public String getConnectivity() {
	String result = "";
	for (int i = 0; i < numNeurons; i++) {
	    result += i + "\t->";
	    for (int j = 0; j < numNeurons; j++) {
		// Prints one line per pair, numNeurons squared lines in total, as a side effect.
		System.out.println("connected[" + i + "][" + j + "] = "
			+ connected[i][j]);
		if (connected[i][j])
		    result += " " + j + "@(" + weight[i][j] + ")";
	    }
	    result += "\n";
	}
	return result;
    }

    /**
     * Only works if layerBreaks gives the right number of hidden + 1 output
     * layer
     */
    public String getGraphviz(double threshold, double lineWidthScale) {
	// Each layer becomes a cluster, and a new cluster opens at the first unit outside the current
	// layer, so units must be listed in layer order. Context units are left out here and grouped
	// separately below.
	String result = "digraph srn {\nranksep=5;\n";
	int currentLayer = 0;
	result += "subgraph cluster_layer" + currentLayer + "{\n";
	for (int i = 0; i < numNeurons; i++) {
	    if (!inLayer(currentLayer, i)) {
		result += " }\n";
		currentLayer++;
		result += "subgraph cluster_layer" + currentLayer + "{\n";
	    }
	    if (!isContextNeuron(i))
		result += i + ";";
	}
	result += "}\n";

	// Group the context layer
	result += "subgraph cluster_contextLayer {\n";
	for (int i = 0; i < numNeurons; i++) {
	    if (isContextNeuron(i))
		result += i + ";";
	}
	result += " }\n";

	// Change all the "-> " characters to spaces
	result = result.replaceAll("-> ", " ");
	// Fix the ends of subgraphs now showing up as "-> }"
	result = result.replaceAll("->}", " }");

	for (int i = 0; i < numNeurons; i++) {
	    for (int j = 0; j < numNeurons; j++) {
		// Only edges whose absolute weight exceeds threshold are drawn. Positive weights are red
		// with an inv arrowhead, negative ones blue with a tee, and the width is scaled by the
		// weight's magnitude.
		if (connected[i][j] && (Math.abs(weight[i][j]) > threshold)) {
		    String arrowhead;
		    if (weight[i][j] > 0)
			arrowhead = "inv";
		    else
			arrowhead = "tee";
		    result += i + " -> " + j + " ";
		    result += "[style=\"setlinewidth("
			    + (lineWidthScale * Math.abs(weight[i][j]))
			    + ")\" arrowhead=\"" + arrowhead + "\"";
		    if (arrowhead.equals("inv"))
			result += " color=\"red\"";
		    else
			result += " color=\"blue\"";
		    result += "];\n";
		}
	    }
	}
	// Connect hidden units to their context units with dotted edges
	int hiddenLayerIndex = layerBreaks[NUM_BIAS_NEURONS];
	for (int contextNeuron = NUM_BIAS_NEURONS; contextNeuron < NUM_BIAS_NEURONS
		+ numContextNeurons; contextNeuron++) {
	    // constraint=false keeps these copy edges from affecting the layer ranking.
	    result += hiddenLayerIndex + "->" + contextNeuron
		    + "[constraint=false arrowhead=\"inv\" style=\"dotted\"];\n";
	    hiddenLayerIndex++;
	}

	result += "}\n";
	return result;
    }
}
