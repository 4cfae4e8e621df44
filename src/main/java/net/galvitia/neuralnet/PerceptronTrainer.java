/*
 * Trains a multilayer Perceptron on pattern files and saves it. The constructor's order matters:
 * getProperties reads perceptrontrainer.prop, builds the net (or loads input.obj in its place) and
 * sets the seed that rng needs; loadPatterns fills inputs and outputs; items pairs them; run
 * trains, prints activities and a Graphviz graph, then serializes the net to output.obj.
 */
package net.galvitia.neuralnet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

public class PerceptronTrainer {

    Perceptron net;
    List inputs = new ArrayList();
    List outputs = new ArrayList();
    String inputsFileName = "inputs.txt";
    String outputsFileName = "outputs.txt";
    /**
     * Holds one Triplet per pattern so that shuffling keeps each input next to its target; outputs
     * must have an entry at every input index, or outputs.get throws.
     */
    ArrayList items = new ArrayList();
    int trials;
    int inputLayer;
    int hiddenLayer;
    int secondHiddenLayer;
    int outputLayer;
    int numBiasNeurons = 1;
    Random rng;
    int randomSeed;

    public PerceptronTrainer() {
	try {
	    getProperties();
	    rng = new Random(randomSeed);
	    loadPatterns();
	    // make a list of indices, inputs and outputs
	    for (int j = 0; j < inputs.size(); j++)
		items.add(new Triplet(new Integer(j), inputs.get(j),
			outputs.get(j)));
	    run();
	} catch (Exception e) {
	    System.out.println("An error occured, sorry. " + e.getMessage());
	    e.printStackTrace();
	}
    }

    public void loadPatterns() throws Exception {
	inputs = loadListFromFile(inputsFileName);
	outputs = loadListFromFile(outputsFileName);
    }

    /** Read double values from each file in a list specified by filename */
    public List loadListFromFile(String filename) throws Exception {
	// The list file names one data file per line, and only the first line of each data file is
	// read. For example, a data file whose first line is "0 1" gives {0.0, 1.0}. An empty data
	// file makes readLine return null, so the tokenizer fails.
	ArrayList result = new ArrayList();
	BufferedReader listReader = new BufferedReader(
		new FileReader(filename));
	while (listReader.ready()) {
	    String datafilename = listReader.readLine();
	    BufferedReader dataReader = new BufferedReader(new FileReader(
		    datafilename));
	    String data = dataReader.readLine();
	    StringTokenizer t = new StringTokenizer(data, " ", false);
	    double[] item = tokenizerToDoubles(t);
	    result.add(item);
	    dataReader.close();
	}
	listReader.close();
	return result;
    }

    public void run() throws Exception {
	train();
	test();
	System.out.println("Writing neural network to output.obj");
	// Overwrites output.obj on every run; the next run only loads it if it is renamed to
	// input.obj.
	ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("output.obj"));
	out.writeObject(net);
	out.close();
    }

    public void test() {
	showOutputLayerActivities();
	System.out.println("Hidden layer activities.");
	// show hidden layer for each input pattern
	for (int i = 0; i < inputs.size(); i++) {
	    net.feedforward(((double[]) inputs.get(i)));
	    // Prints indices inputLayer through inputLayer + hiddenLayer - 1, which is the range that
	    // the second layerBreaks entry closes.
	    for (int j = inputLayer; j < inputLayer + hiddenLayer; j++)
		System.out.print(net.getActivity(j) + " ");
	    System.out.println("");
	}
	System.out.println(net.getGraphviz(0.1,1));
    }

    public void showOutputLayerActivities() {
	// For example, with 8 neurons, outputLayer 2 and 1 bias neuron, the loop prints activities 5
	// and 6.
	int firstOutputNeuron = net.getNumNeurons() - outputLayer - numBiasNeurons;

	System.out.println("Output layer activities.");
	// show output for each input pattern
	for (int i = 0; i < inputs.size(); i++) {
	    net.feedforward(((double[]) inputs.get(i)));

	    for (int j = 0; j < outputLayer; j++)
		System.out.print(net.getActivity(firstOutputNeuron + j) + "\t");
	    System.out.println("");
	}
    }

    public void train() {
	// Shuffles only once, so every trial visits the patterns in the same order, and the fixed seed
	// repeats that order from run to run.
	Collections.shuffle(items, rng);

	for (int i = 0; i < trials; i++) {
	    // Progress is printed every 1000 trials, with one error figure after each pattern of that
	    // trial.
	    if (i % 1000 == 0)
		System.out.print("Trial " + i + " ");
	    // train on each input pattern
	    for (int j = 0; j < inputs.size(); j++) {
		net.feedforward((double[]) ((Triplet) items.get(j)).get2());
		net
			.backpropogate((double[]) ((Triplet) items.get(j))
				.get3());
		if (i % 1000 == 0)
		    System.out.printf("%.3f ", net.getSumSquaredError());
	    }
	    if (i % 1000 == 0)
		System.out.println("");
	}
    }

    // Used to store multiple values (index, input, output) in a single list.
    class Triplet {

	/**
	 * Holds the pattern's original Integer index; training reads only the second and third values.
	 */
	private Object first;

	private Object second;

	private Object third;

	public Triplet(Object first, Object second, Object third) {
	    this.first = first;
	    this.second = second;
	    this.third = third;
	}

	public Object get1() {
	    return first;
	}

	public Object get2() {
	    return second;
	}

	public Object get3() {
	    return third;
	}
    }

    /**
     * Besides reading settings, this builds the net. The keys inputLayer, hiddenLayer,
     * outputLayer, trials, randomSeed, learningRate and momentumTerm must be present, since a
     * missing value makes the Integer or Double parse throw.
     */
    public void getProperties() throws Exception {
	System.out.println("Loading properties from perceptrontrainer.prop.");
	Properties p = new Properties();
	FileInputStream in = new FileInputStream("perceptrontrainer.prop");
	p.load(in);
	in.close();

	System.out.println("Loading inputLayer size...");
	inputLayer = new Integer(p.getProperty("inputLayer")).intValue();
	System.out.println("hiddenLayer");
	hiddenLayer = new Integer(p.getProperty("hiddenLayer")).intValue();
	System.out.println("outputLayer");
	outputLayer = new Integer(p.getProperty("outputLayer")).intValue();
	int[] layerBreaks = null;
	System.out.println("trials");
	trials = new Integer(p.getProperty("trials")).intValue();
	System.out.println("randomSeed");
	randomSeed = new Integer(p.getProperty("randomSeed")).intValue();
	System.out.println("learningRate and momentumTerm");
	if (p.getProperty("numBiasNeurons") != null)
	    numBiasNeurons = new Integer(p.getProperty("numBiasNeurons"))
		    .intValue();

	if (p.getProperty("secondHiddenLayer") != null) {
	    secondHiddenLayer = new Integer(p
		    .getProperty("secondHiddenLayer")).intValue();
	    // The entries are cumulative layer ends. For example, sizes 2, 3, 2 and 1 give {2, 5, 7,
	    // 8}.
	    layerBreaks = new int[4];
	    layerBreaks[0] = inputLayer;
	    layerBreaks[1] = inputLayer + hiddenLayer;
	    layerBreaks[2] = inputLayer + hiddenLayer + secondHiddenLayer;
	    layerBreaks[3] = inputLayer + hiddenLayer + secondHiddenLayer
		    + outputLayer;
	    net = new Perceptron(randomSeed, inputLayer + hiddenLayer
		    + secondHiddenLayer + outputLayer, new Double(p
		    .getProperty("learningRate")).doubleValue(), new Double(p
		    .getProperty("momentumTerm")).doubleValue(), layerBreaks,
		    numBiasNeurons);
	} else {
	    // For example, inputLayer 2, hiddenLayer 3 and outputLayer 1 give {2, 5, 6} and 6 neurons
	    // in total.
	    layerBreaks = new int[3];
	    layerBreaks[0] = inputLayer;
	    layerBreaks[1] = inputLayer + hiddenLayer;
	    layerBreaks[2] = inputLayer + hiddenLayer + outputLayer;
	    net = new Perceptron(randomSeed, inputLayer + hiddenLayer
		    + outputLayer, new Double(p.getProperty("learningRate"))
		    .doubleValue(), new Double(p.getProperty("momentumTerm"))
		    .doubleValue(), layerBreaks, numBiasNeurons);
	}
	// debug
	System.out.print("Layer breaks: ");
	for (int i = 0; i < layerBreaks.length; i++)
	    System.out.print(layerBreaks[i] + " ");
	System.out.println("");
	// The rescaling affects only the net built above and is lost if input.obj replaces it.
	if (p.getProperty("randomInitialScale") != null) {
	    double initialRandomScale = new Double(p
		    .getProperty("randomInitialScale")).doubleValue();
	    net.reinitializeRandomWeightsWith(initialRandomScale);
	}
	if (new File("input.obj").exists()) {
	    System.out.println("Loading perceptron from input.obj file.");
	    ObjectInputStream netIn = new ObjectInputStream(new FileInputStream(
		    "input.obj"));
	    // The loaded net keeps its own layout, while test still indexes activities with the layer
	    // sizes from the properties file.
	    net = (Perceptron) netIn.readObject();
	    netIn.close();

	} else
	    System.out.println("No input.obj perceptron to load in.");

    }

    /** Requires StringTokenizer to be initialized with double values */
    protected double[] tokenizerToDoubles(StringTokenizer t) {
	// The array is sized from the token count before any token is consumed; a non-numeric token
	// throws NumberFormatException.
	double[] result = new double[t.countTokens()];
	int i = 0;
	while (t.hasMoreTokens()) {
	    result[i] = new Double(t.nextToken()).doubleValue();
	    i++;
	}
	return result;
    }

    public static void main(String args[]) {
	new PerceptronTrainer();
    }
}
