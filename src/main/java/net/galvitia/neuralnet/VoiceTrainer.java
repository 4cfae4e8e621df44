/*
 * Trains a recurrent network to predict each vector of a sequence from the earlier vectors, then
 * writes the network's behaviour out to text files. The call order is fixed: loadProperties reads
 * the settings and builds or deserializes srna, and every later method uses that net. run reads
 * each listed file twice, once with every vector tiled numInputCopies times as input and once
 * untiled as targets. It then trains for a number of trials, saves the net, and records one pass
 * over each pattern. runProbes then runs each probe file while switching partway from real input
 * to the net's own output.
 */
package net.galvitia.neuralnet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/** This class trains a simple recurrent net on sequences of input vectors.
 * Input vectors are presented one at a time serially, and
 * backpropogation is done either immediately or in a batch fashion. <p>
 *
 * The input layer is divided into a number of copies ("streams") of the
 * input vector.  Set numInputCopies to the number of streams and
 * inputPatternWidth to the number of units in each stream.  The hidden
 * layer is divided the same way: its size is hiddenPerUnit multiplied by
 * numInputCopies. <p>
 *
 * The 'probe' system writes out files so that you may examine the behavior
 * of the net when it is driven with input up to a given time step and then
 * fed only its own output. <p>
 *
 * The main method loads the properties file 'voicetrainer.prop', trains
 * the net and then runs the probes.
 *
 **/
public class VoiceTrainer {
    /**
     * Read by main as the settings path; not final, so a caller can point main at another file.
     */
    public static String CONFIGURATION_FILE = "voicetrainer.prop";
    /**
     * Printed first by showProperties so each run's log shows which build produced it.
     */
    public static final String VERSION_NUMBER =
            "3.3(randomSeed/dont-recenter-inputs-only-feedback/feedforward-in-drive)";

    /**
     * Null until loadProperties assigns it, either a new net or one read back with
     * ObjectInputStream.
     */
    SimpleRecurrentNetAverager srna;

    /**
     * Set by the hiddenPerUnit key; the hidden layer holds this times numInputCopies units, 150
     * with the defaults.
     */
    int hiddenUnitsPerInputVector = 50;

    //how many repeats of one input time-step
    int stutterTimeSteps = 1;

    //how many batches per trial
    int batchesPerTrial = 1;

    //lists of input and output filenames
    String inputList = "badra.txt";

    String outputCodeList = "";

    //list of files to probe the trained net with
    String probeList = "badra.txt";

    /**
     * Empty means loadProperties builds a new net; otherwise the net is deserialized from this
     * path.
     */
    String srnaToLoad = "";
    /**
     * Used for the final save and, with "-" and the trial index added, for periodic saves; empty
     * skips the final save.
     */
    String srnaToSave = "srna-out.obj";
    /**
     * Given to a new net through setBatchUpdate, and makes train call batchUpdateWeights after
     * each batch.
     */
    boolean enableBatchUpdate = false;
    /**
     * When true, context units are cleared before each batch in train, each pattern in
     * trainSequentially and recordInputsAndOutputs, and each drive in probe.
     */
    boolean clearContextUnits = false;

    //when processing the input files, automatically scale so that each
    //vector is normalized
    boolean normalizeInputs = true;

    //divide each input vector by its maximum value; turns off normalizeInputs
    boolean divideByMaxInputs = false;

    /**
     * Zero turns periodic saves off; with 10, saves follow trial indexes 0, 10, 20 and so on,
     * counted from 0.
     */
    int saveEvery = 0;

    //the input at time t is used to predict the output at t+predictionDelay
    public int predictionDelay = 1;

    int inputPatternWidth = 50;
    /**
     * Starts at 50 because it copies the default inputPatternWidth; loadProperties copies it again
     * when that width is set, and an explicit outputPatternWidth key then wins.
     */
    int outputPatternWidth = inputPatternWidth;
    /**
     * Upper bound on the trial loop in run; the endrun.msg file can end it earlier.
     */
    int trials = 100;

    /**
     * When true, loadProperties calls pruneInputToHidden so each input copy feeds only its own
     * hidden group.
     */
    boolean restrictedFeedforward = false;

    //number of copies of the input vector in the input layer
    int numInputCopies = 3;
    /**
     * Base for getPreserveFactorForCopy: copy i gets this value to the power i.
     */
    double preserveFactor = 0.0;

    //soft clamping: the input fed forward is a mix of the current input
    //vector, multiplied by softClampingScalar, and the previous output,
    //recentered on zero and multiplied by 1.0 - softClampingScalar.
    //The mix is then multiplied by inputScaleFactor.
    double softClampingScalar = 0.5;
    /**
     * Applied after the input and feedback are mixed, so the whole soft-clamped vector is scaled.
     */
    double inputScaleFactor = 1.0;
    /**
     * Cannot be combined with normalizeInputs; loadProperties throws if both end up true.
     */
    boolean softClamping = false;

    //true = clear the fed-back output at the start of each batch
    boolean clearSoftClampingFromInputs = true;

    //range of units for selective hard clamping
    boolean selectiveHardClamping = false;
    int hardClampStartUnit = 0;
    int hardClampCeaseUnit = 0;

    /**
     * learningRate and momentumTerm are passed to a new net and reapplied to a loaded one.
     */
    double learningRate    = 0.01;
    double momentumTerm    = 0.01;

    //seed for the random number generator
    long randomSeed = 123;
    /**
     * Passed only to the constructor of a new net; a loaded net keeps its weights.
     */
    double initialRandomWeightFactor = 0.01;

    /**
     * Rebuilt from randomSeed at the start of each train call, so every trial shuffles the
     * patterns into the same order.
     */
    Random rng;

    /**
     * loadProperties must come first because it creates srna, which run and runProbes both use.
     */
    public static void main(String[] args) throws Exception {
        VoiceTrainer vt = new VoiceTrainer();
        vt.loadProperties(CONFIGURATION_FILE);
        vt.run();
        vt.runProbes();
    }

    /**
     * Inputs and targets come from the same probe files; only the input list is replicated across
     * the streams.
     */
    public void runProbes() throws Exception {
        System.out.println("runProbes()");
        List soundPatternsInput = readSoundPatterns(stringToList(probeList),true);
        List soundPatternsOutput = readSoundPatterns(stringToList(probeList),false);
        probe(probeList,soundPatternsInput,soundPatternsOutput);
    }

    /**
     * Both lists come from the same files: inputs are tiled, targets are not, so the target for
     * step j is the plain vector at step j+predictionDelay.
     */
    public void run() throws Exception {
        //trial control loop

        List soundPatternsInput = readSoundPatterns(stringToList(inputList),true);
        List soundPatternsOutput = readSoundPatterns(stringToList(inputList),false);

        Stopwatch stopwatch = new Stopwatch();

        // The stop file is checked after a trial ends, so a started trial always finishes. With
        // trials at 0 or below, no training runs, but the save and record steps still do.
        for(int i=0;i<trials;i++){
            System.out.print("Training Trial "+(i+1)+" of "+trials+"\n");
            stopwatch.start();
            train(soundPatternsInput,soundPatternsOutput);
            stopwatch.stop();
            System.out.println(stopwatch.getResult());

            // Because i starts at 0, the first periodic save follows the first trial and is named
            // srnaToSave-0.
            if(saveEvery > 0 && i%saveEvery == 0) {
                ObjectOutputStream out = new ObjectOutputStream(
                        new FileOutputStream(
                                srnaToSave + "-" + i));
                out.writeObject(srna);
                out.close();
            }

            if(receivedEndRunMessage()) {
                break;
            }
        }

        // Written after the loop, whether it ran out or was stopped by endrun.msg.
        if(!srnaToSave.equals("")) {
            ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(srnaToSave));
            out.writeObject(srna);
            out.close();
        }

        // Replays the replicated training inputs through the trained net and writes the results
        // next to each input file.
        recordInputsAndOutputs(soundPatternsInput);
    }

    /**
     * Looks for endrun.msg in the working directory. This method does not delete the file, so it
     * also stops any later run until it is removed.
     */
    private boolean receivedEndRunMessage() {
        File f = new File("endrun.msg");
        if(f.exists()) {
            System.out.println("File endrun.msg exists, stopping run.");
            return true;
        }
        return false;
    }

    /**
     * Tiles the vector end to end: [a, b] with 3 copies becomes [a, b, a, b, a, b], matching the
     * input layer's stream layout.
     */
    protected double[] replicateInputVector(double[] inputVector) {
        double[] result     = new double[inputVector.length*numInputCopies];
        for(int i=0;i<inputVector.length*numInputCopies;i++) {
            result[i]   = inputVector[i%inputVector.length];
        }
        return result;
    }

    /** holds a pattern index together with its input and output patterns
     **/
    class Triplet {
        private Object first;
        private Object second;
        private Object third;

        public Triplet(Object first,Object second, Object third) {
            this.first  = first;
            this.second = second;
            this.third  = third;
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
     * Each pattern is run batchesPerTrial times in a row. In each pass the input at step j is fed
     * forward, the target at j+predictionDelay is backpropagated, and the hidden state is copied
     * to the context units. With 10 steps and delay 1, j runs from 0 to 8 and the targets are
     * steps 1 to 9.
     */
    public void train(List inputs,List outputs) {
        rng         = new Random(randomSeed);

        //train the sound patterns against the network in shuffled order

        ArrayList triplets = new ArrayList();
        for(int i=0;i<inputs.size();i++) {
            triplets.add(new Triplet(new Integer(i),inputs.get(i),outputs.get(i)));
        }
        // Shuffled with the rng just seeded, so the order depends only on randomSeed and the
        // number of patterns.
        Collections.shuffle(triplets,rng);

        for(int i = 0;i<triplets.size();i++) {
            System.out.print("Training sound pattern "+
                    ((Triplet)triplets.get(i)).get1()+" ");
            List inputPattern  = (List) ((Triplet) triplets.get(i)).get2();
            List outputPattern = (List) ((Triplet) triplets.get(i)).get3();

            // Width of the tiled input, e.g. 150 with three copies of 50, so the first feedback
            // vector matches the input layer.
            int patternSize = ( (double[]) inputPattern.get(0)).length;

            // Becomes the output layer (outputPatternWidth wide) after the first soft-clamped
            // step. vadd then wraps the shorter vector, so that output is added to every input
            // copy.
            double[] previouslyGeneratedOutput = new double[patternSize];

            for(int batchNum=0;batchNum<batchesPerTrial;batchNum++) {
                // Cleared at each batch, so the sse printed after the loop covers only the last
                // batch of this pattern.
                srna.clearSSEMeasure();
                if(clearContextUnits) {
                    srna.clearContextUnits();
                }
                if(clearSoftClampingFromInputs) {
                    // A zero vector recentres to all -1, so the first step's feedback term is -(1
                    // - softClampingScalar) per unit. When this flag is false, feedback carries
                    // over from the previous batch.
                    previouslyGeneratedOutput = new double[patternSize];
                }

                srna.resetRunningAveragers();

                for(int j=0;j<inputPattern.size()-predictionDelay; j++) {
                    double[] forward  = (double[]) inputPattern.get(j);
                    double[] teacher = (double[]) outputPattern.get(j+predictionDelay);

                    if(! softClamping ) {
                        srna.feedforward(forward);
                    } else {
                        // Example with softClampingScalar 0.5: input 1.0 and previous output 0.25
                        // give 0.5*1.0 + 0.5*(2*(0.25-0.5)) = 0.25, which is then multiplied by
                        // inputScaleFactor.
                        double[] clampedInput = vmul(softClampingScalar,forward);
                        double[] feedbackExcitation = vmul(1.0 - softClampingScalar,
                                recenterOnZero(previouslyGeneratedOutput));
                        double[] softClampedInputPlusFeedback = vadd(clampedInput,feedbackExcitation);
                        double[] softClampedFeedforward = vmul(inputScaleFactor,softClampedInputPlusFeedback);
                        srna.feedforward(softClampedFeedforward);
                        // Read right after this step's feedforward, so the next step is mixed with
                        // this step's output.
                        previouslyGeneratedOutput = srna.getOutputLayerActivity();
                    }

                    srna.backpropogate(teacher);

                    // Done after each step so the next step sees this step's hidden state in the
                    // context units.
                    srna.copyHiddenExcitationToContextUnits();
                }
                if(enableBatchUpdate) srna.batchUpdateWeights();
            }
            System.out.println("sse = "+srna.getSumSquaredError());
        }
    }

    /** returns a vector transformed to have 0.0 as the center:
     * values from [0,1] are mapped to [-1,1]
     **/
    protected double[] recenterOnZero(double[] pattern) {
        // Shifts by -0.5 and doubles: 0 maps to -1, 0.5 to 0, and 1 to 1.
        return vmul(2.0,vadd(-0.5,pattern));
    }

    protected double[] scaleDown(double[] forward) {
        // Scales a vector by the feedback weight 1 - softClampingScalar; 0.5 for the default.
        return vmul(1.0 - softClampingScalar,forward);
    }

    /**
     * Swaps exact 0.0 and 1.0 values; any other value, even 0.999, throws and names the offending
     * index.
     */
    protected double[] vcomplement(double[] v) {
        double[] result = new double[v.length];
        for(int i=0;i<v.length; i++) {
            if( v[i] == 1.0) result[i] = 0.0;
            else if( v[i] == 0.0) result[i] = 1.0;
            else {
                throw new RuntimeException("To use soft clamping, the original input vector must be binary.  Clearly it is not, as v["+i+"] = "+v[i]);
            }
        }

        return result;
    }

    /**
     * Adds the scalar to every element; recenterOnZero uses it with -0.5.
     */
    protected double[] vadd(double s,double[] v) {
        double[] result = new double[v.length];
        for(int i=0;i<v.length;i++) {
            result[i] = s+v[i];
        }
        return result;
    }

    private int max(int first,int second) {
        if(first >second) return first;
        return second;
    }

    /**
     * The result is as long as the longer vector, and the shorter one wraps around: [1,2,3,4] +
     * [10,20] gives [11,22,13,24]. An empty operand only works when the other is also empty, since
     * otherwise v[0] is read.
     */
    protected double[] vadd(double[] v1,double[] v2) {
        double[] result = new double[max(v1.length,v2.length)];

        int j = 0, k = 0;
        for(int i=0;i<max(v1.length,v2.length);i++) {
            result[i] = v1[j] + v2[k];
            j++; k++;
            if(j==v1.length) j = 0;
            if(k==v2.length) k = 0;
        }

        return result;
    }

    /**
     * Returns a new array; the argument is left unchanged.
     */
    protected double[] vmul(double scalar,double[] vector) {
        double[] result = new double[vector.length];

        for(int i=0;i<vector.length;i++) {
            result[i] = scalar*vector[i];
        }

        return result;
    }

    /**
     * Follows the same step pattern as train, but in list order, with one pass per pattern, no
     * soft clamping and no batchUpdateWeights call.
     */
    public void trainSequentially(List inputs,List outputs) {
        //train the sound patterns against the network in their given order

        for(int i = 0;i< inputs.size(); i++) {
            System.out.print("Training sound pattern "+i+" ");
            List inputPattern  = (List) inputs.get(i);
            List outputPattern = (List) outputs.get(i);

            srna.clearSSEMeasure();
            if(clearContextUnits) {
                srna.clearContextUnits();
            }

            srna.resetRunningAveragers();

            for(int j=0;j<inputPattern.size()-predictionDelay; j++) {
                double[] forward = (double[]) inputPattern.get(j);
                double[] backward = (double[]) outputPattern.get(j+predictionDelay);

                srna.feedforward(forward);
                srna.backpropogate(backward);

                srna.copyHiddenExcitationToContextUnits();
            }
            System.out.println("sse = "+srna.getSumSquaredError());
        }
    }

    /**
     * For each pattern, driveUpTo takes every value from 0 to size-predictionDelay-1. For each
     * value, the first driveUpTo steps get real input and the rest up to size-predictionDelay get
     * the net's own output, tiled. Output files are named from the probe name list by the same
     * index i.
     */
    public void probe(String inputNames,List soundPatternsInput, List soundPatternsOutput) throws Exception {
        System.out.println("probe()");

        for(int i=0;i<soundPatternsInput.size();i++) {
            List soundPatternInput = (List) soundPatternsInput.get(i);
            List soundPatternOutput = (List) soundPatternsOutput.get(i);


            BufferedWriter fullProbeOutputFile =
                    new BufferedWriter(new FileWriter(stringToList(inputNames).get(i)+"-out-fullprobe.txt"));

            // The last driveUpTo value, so the fullprobe file holds only the most-driven run. With
            // 10 steps and delay 1 that is drive 8: eight real steps and one self-fed step.
            int fullProbe = soundPatternInput.size() - predictionDelay - 1;

            //outer loop: drive up to but not including v=driveUpTo
            for(int driveUpTo=0; driveUpTo < soundPatternInput.size() - predictionDelay; driveUpTo++) {
                BufferedWriter outputVectorFile =
                        new BufferedWriter(new FileWriter(stringToList(inputNames).get(i)+"-out-drive-"+driveUpTo+".txt"));

                BufferedWriter inputVectorFile =
                        new BufferedWriter(new FileWriter(stringToList(inputNames).get(i)+"-in-drive-"+driveUpTo+".txt"));

                // Reset for every drive value so each run starts from the same context and
                // averager state, unless clearContextUnits is false.
                if(clearContextUnits) srna.clearContextUnits();
                srna.resetRunningAveragers();

                double[] previouslyGeneratedOutput =  new double[((double[]) soundPatternInput.get(0)).length];

                // With driveUpTo 0 this loop is skipped, and the first self-fed step uses whatever
                // output the net held from its previous run.
                for(int j=0; j< driveUpTo; j++) {
                    double[] forward  = (double[]) soundPatternInput.get(j);

                    if(! softClamping ) {
                        srna.feedforward(forward);
                        inputVectorFile.write(vectorToText(forward));
                    } else {
                        double[] clampedInput = vmul(softClampingScalar,forward);
                        double[] feedbackExcitation = vmul(1.0 - softClampingScalar,
                                recenterOnZero(previouslyGeneratedOutput));
                        double[] softClampedInputPlusFeedback = vadd(clampedInput,feedbackExcitation);
                        double[] softClampedFeedforward = vmul(inputScaleFactor,softClampedInputPlusFeedback);
                        inputVectorFile.write(vectorToText(softClampedFeedforward));
                        srna.feedforward(softClampedFeedforward);
                        previouslyGeneratedOutput = srna.getOutputLayerActivity();
                    }

                    outputVectorFile.write(vectorToText( srna.getOutputLayerActivity()));

                    if(driveUpTo == fullProbe)  fullProbeOutputFile.write(vectorToText( srna.getOutputLayerActivity()));

                    srna.copyHiddenExcitationToContextUnits();
                }
                // replicateInputVector tiles the output numInputCopies times; this only fits the
                // input layer when outputPatternWidth equals inputPatternWidth.
                for(int j=driveUpTo; j<soundPatternInput.size() - predictionDelay ; j++) {
                    srna.feedforward( replicateInputVector(srna.getOutputLayerActivity()));

                    inputVectorFile.write(vectorToText( replicateInputVector(srna.getOutputLayerActivity())));

                    outputVectorFile.write(vectorToText( srna.getOutputLayerActivity()));

                    //fully drive the network without input, simply output feeding
                    srna.copyHiddenExcitationToContextUnits();

                    if(driveUpTo == fullProbe) fullProbeOutputFile.write(vectorToText( srna.getOutputLayerActivity()));
                }
                outputVectorFile.close();
                inputVectorFile.close();
            }
            fullProbeOutputFile.close();
        }
    }

    /**
     * Runs one pass over each pattern without calling backpropogate. Each pattern writes
     * name-in.txt and name-out.txt, using the names in inputList at the same index.
     */
    public void recordInputsAndOutputs(List soundPatterns) {
        //writes the input and output vectors of each sound pattern to files
        //after training
        System.out.println("recordInputsAndOutputs()");
        // An IOException is caught outside the loop, so one failed file skips every later pattern;
        // the method then returns normally.
        try {
            for(int i=0;i<soundPatterns.size();i++) {
                System.out.print("Testing sound pattern "+i+" ");
                List soundPattern  = (List) soundPatterns.get(i);
                srna.clearSSEMeasure();

                BufferedWriter inputVectorFile =    new BufferedWriter(new FileWriter(stringToList(inputList).get(i)+"-in.txt"));
                BufferedWriter outputVectorFile =   new BufferedWriter(new FileWriter(stringToList(inputList).get(i)+"-out.txt"));

                if(clearContextUnits) {
                    srna.clearContextUnits();
                }

                srna.resetRunningAveragers();

                // Reset to zeros for each pattern, so soft-clamped feedback never carries over
                // between patterns.
                double[] previouslyGeneratedOutput =  new double[((double[]) soundPattern.get(0)).length];

                for(int j=0;j<soundPattern.size()-predictionDelay; j++) {
                    double[] forward = (double[]) soundPattern.get(j);

                    if(! softClamping ) {
                        srna.feedforward(forward);
                        inputVectorFile.write(vectorToText(forward));
                    } else {
                        double[] clampedInput = vmul(softClampingScalar,forward);
                        double[] feedbackExcitation = vmul(1.0 - softClampingScalar,
                                recenterOnZero(previouslyGeneratedOutput));
                        double[] softClampedInputPlusFeedback = vadd(clampedInput,feedbackExcitation);
                        double[] softClampedFeedforward = vmul(inputScaleFactor,softClampedInputPlusFeedback);
                        srna.feedforward(softClampedFeedforward);
                        inputVectorFile.write(vectorToText(softClampedFeedforward));
                        previouslyGeneratedOutput = srna.getOutputLayerActivity();
                    }

                    outputVectorFile.write(vectorToText(srna.getOutputLayerActivity()));

                    srna.copyHiddenExcitationToContextUnits();
                }
                System.out.println("sse = "+srna.getSumSquaredError());
                inputVectorFile.close();
                outputVectorFile.close();
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
            System.out.println("Error -- could not write input and output vectors after training to disk.");
        }
    }

    /**
     * Each value is followed by a space and the line ends with a newline: [0.5, 1.0] becomes "0.5
     * 1.0 \n".
     */
    protected String vectorToText(double[] vector) {
        String result = "";
        for(int i=0;i< vector.length; i++) {
            result = result + vector[i]+" ";
        }
        return result+"\n";
    }

    /**
     * Leaves srna null; loadProperties must run before any training or probing method.
     */
    public VoiceTrainer() throws Exception {}

    /**
     * The order of the steps matters. Widths and copy counts are read before numNeurons is
     * computed. normalizeInputs is resolved before the softClamping check. The net is built or
     * loaded before it is pruned and its preserve factors are set.
     */
    public void loadProperties(String propertiesFile) throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(propertiesFile);
        p.load(in);
        in.close();

        if(p.getProperty("numInputCopies") != null) {
            numInputCopies    = new Integer( p.getProperty("numInputCopies")).intValue();
        }

        // Checked right after reading, before any size is derived from the copy count.
        if(numInputCopies < 1) throw new RuntimeException("You must have at least 1 input copy to achieve learning.");

        if(p.getProperty("batchesPerTrial") != null)
            batchesPerTrial     = new Integer( p.getProperty("batchesPerTrial")).intValue();

        if(p.getProperty("inputList") != null)
            inputList           = p.getProperty("inputList");

        if(p.getProperty("outputCodeList") != null)
            outputCodeList      = p.getProperty("outputCodeList");

        if(p.getProperty("clearContextUnits") != null) {
            // Most boolean keys use equalsIgnoreCase("true"), so any other value, including a
            // misspelling, means false.
            if(p.getProperty("clearContextUnits").equalsIgnoreCase("true")) {
                clearContextUnits   = true;
            } else {
                clearContextUnits = false;
            }
        }

        if(p.getProperty("probeList") != null) {
            probeList           = p.getProperty("probeList");
        }

        if(p.getProperty("trials") != null)
            trials              = new Integer(p.getProperty("trials")).intValue();

        if(p.getProperty("predictionDelay")!= null)
            predictionDelay     = new Integer( p.getProperty("predictionDelay")).intValue();
        if(p.getProperty("inputPatternWidth") != null) {
            inputPatternWidth   = new Integer( p.getProperty("inputPatternWidth")).intValue();
            // Re-syncs the output width. An explicit outputPatternWidth key is read afterwards in
            // code order, so it wins wherever it sits in the file.
            outputPatternWidth  = inputPatternWidth;
        }

        if(p.getProperty("stutterTimeSteps") != null) {
            stutterTimeSteps    = new Integer(p.getProperty("stutterTimeSteps")).intValue();
        }

        if(p.getProperty("outputPatternWidth") != null) {
            if(getClass() == VoiceTrainer.class)
                System.err.println("Warning -- for VoiceTrainer, outputPatternWidth should usually not be set -- it defaults to the inputPatternWidth.  Subclasses may override this, however.");
            outputPatternWidth  = new Integer( p.getProperty("outputPatternWidth")).intValue();
        }

        if(p.getProperty("hiddenPerUnit") != null)
            hiddenUnitsPerInputVector = new Integer(p.getProperty("hiddenPerUnit")).intValue();

        // Parsed as an Integer, so a seed outside the int range throws NumberFormatException even
        // though the field is a long.
        if(p.getProperty("randomSeed") != null)
            randomSeed          = new Integer(p.getProperty("randomSeed")).intValue();

        if(p.getProperty("restrictedFeedforward") != null) {
            if(p.getProperty("restrictedFeedforward").equalsIgnoreCase("true")) {
                restrictedFeedforward = true;
            } else {
                restrictedFeedforward = false;
            }
        }

        // With the defaults: 3*50 input + 3*50 hidden + 50 output = 350 units.
        int numNeurons = numInputCopies*inputPatternWidth
                + numInputCopies*hiddenUnitsPerInputVector
                + outputPatternWidth;

        // Cumulative end of each layer; the defaults give {150, 300, 350}.
        int [] layerBreaks = {
            numInputCopies*inputPatternWidth,
            numInputCopies*inputPatternWidth + numInputCopies*hiddenUnitsPerInputVector,
            numInputCopies*inputPatternWidth + numInputCopies*hiddenUnitsPerInputVector + outputPatternWidth
        };

        if(p.getProperty("learningRate") != null)
            learningRate        = new Double(p.getProperty("learningRate")).doubleValue();
        if(p.getProperty("initialRandomWeightFactor") != null)
            initialRandomWeightFactor = new Double(p.getProperty("initialRandomWeightFactor")).doubleValue();
        if(p.getProperty("momentumTerm") != null)
            momentumTerm        = new Double(p.getProperty("momentumTerm")).doubleValue();
        if(p.getProperty("softClampingScalar") != null)
            softClampingScalar = new Double( p.getProperty("softClampingScalar")).doubleValue();
        if(p.getProperty("inputScaleFactor") != null)
            inputScaleFactor    = new Double( p.getProperty("inputScaleFactor")).doubleValue();

        if(p.getProperty("softClamping") != null) {
            // Unlike most flags, only the exact text "false" turns this off; "False" or any other
            // value turns soft clamping on.
            if(p.getProperty("softClamping").equals("false")) {
                softClamping    = false;
            } else {
                softClamping    = true;
            }
        }

        if(p.getProperty("normalizeInputs") != null) {
            if(p.getProperty("normalizeInputs").equalsIgnoreCase("true")) {
                normalizeInputs = true;
            } else {
                normalizeInputs = false;
            }
        }

        if(p.getProperty("divideByMaxInputs") != null) {
            if(p.getProperty("divideByMaxInputs").equalsIgnoreCase("true")) {
                divideByMaxInputs = true;

                // Setting divideByMaxInputs to true also turns normalization off, so the two never
                // both apply when vectors are read.
                if(normalizeInputs) {
                    System.out.println("NormalizeInputs was true, setting to false because divideByMaxInputs=true.");
                    normalizeInputs = false;
                }
            } else {
                divideByMaxInputs = false;
            }
        }

        // normalizeInputs defaults to true, so enabling softClamping also needs
        // normalizeInputs=false or divideByMaxInputs=true.
        if(softClamping && normalizeInputs) {
            throw new RuntimeException("To use true softclamping, the inputs must be boolean vectors.  Make normalizeInputs == false");
        }

        if(p.getProperty("clearSoftClampingFromInputs") != null) {
            // Also compares the exact text "false"; any other value keeps the fed-back output
            // clearing.
            if(p.getProperty("clearSoftClampingFromInputs").equals("false")) {
                clearSoftClampingFromInputs    = false;
            } else {
                clearSoftClampingFromInputs    = true;
            }
        }

        if(p.getProperty("preserveFactor") != null)
            preserveFactor      = new Double(p.getProperty("preserveFactor")).doubleValue();

        if(p.getProperty("enableBatchUpdate") != null) {
            if(p.getProperty("enableBatchUpdate").equalsIgnoreCase("true")) {
                enableBatchUpdate      = true;
            } else {
                enableBatchUpdate      = false;
            }
        }

        if(p.getProperty("srnaToLoad") != null)
            srnaToLoad          = p.getProperty("srnaToLoad");

        if(p.getProperty("srnaToSave") != null)
            srnaToSave          = p.getProperty("srnaToSave");

        if(p.getProperty("saveEvery") != null) {
            saveEvery= new Integer(p.getProperty("saveEvery")).intValue();
        }

        if (srnaToLoad.equals("")) {
            srna = new SimpleRecurrentNetAverager(randomSeed,numNeurons,
                    learningRate,momentumTerm,layerBreaks,initialRandomWeightFactor);

            srna.setBatchUpdate(enableBatchUpdate);
        } else {
            ObjectInputStream netIn = new ObjectInputStream(
                            new FileInputStream(srnaToLoad));
            // Only the learning rate and momentum are reapplied to a loaded net. Layer sizes,
            // seed, weight factor and batch mode come from the saved object, so the width settings
            // must still match it.
            srna = (SimpleRecurrentNetAverager ) (netIn.readObject());
            netIn.close();
            System.out.println("Network loaded, setting parameters from current file.");
            srna.setLearningRate(learningRate);
            srna.setMomentumTerm(momentumTerm);
        }

        if(restrictedFeedforward) {
            // Runs for both a new and a loaded net. With the defaults that is 6 group pairs times
            // 50*50, or 15000 disconnect calls.
            pruneInputToHidden(srna);
        }

        //must set preserve factors after an srna load
        configureAveragerProperties(srna);

        showProperties();

    }



    /**
     * Calls disconnect for every unit of input copy g and every unit of hidden group h whenever g
     * != h; equal-index pairs stay connected. Hidden units are indexed after the whole input layer
     * (numInputCopies*inputPatternWidth units). With 3 copies, 6 group pairs are cut.
     */
    protected void pruneInputToHidden(SimpleRecurrentNet srn) {
        for(int inputGroup = 0; inputGroup<numInputCopies; inputGroup++) {
            for(int hiddenGroup = 0; hiddenGroup<numInputCopies; hiddenGroup++) {
                if(inputGroup != hiddenGroup) {
                    for(int pre= inputGroup*inputPatternWidth; pre<(inputGroup+1)*inputPatternWidth; pre++) {
                        for(int post = hiddenGroup*hiddenUnitsPerInputVector;
                            post<(hiddenGroup+1)*hiddenUnitsPerInputVector; post++) {
                            // post counts from the start of the hidden layer; adding the input
                            // layer size makes it a unit index. Input copy 0 against hidden group
                            // 1 gives targets 200 to 249.
                            srn.disconnect(pre,numInputCopies*inputPatternWidth+post);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prints only a subset of the settings; batch mode, normalization and the save interval are
     * not shown.
     */
    protected void showProperties() {
        System.out.println("VoiceTrainer SRN Version "+VERSION_NUMBER);
        System.out.println("srnaToLoad        = "+srnaToLoad);
        System.out.println("srnaToSave        = "+srnaToSave);
        System.out.println("learningRate      = "+learningRate);
        System.out.println("momentumTerm      = "+momentumTerm);
        System.out.println("randomSeed        = "+randomSeed);
        System.out.println("predictionDelay   = "+predictionDelay);
        System.out.println("preserveFactor    = "+preserveFactor);
        System.out.println("numInputCopies    = "+numInputCopies);
        System.out.println("inputPatternWidth = "+inputPatternWidth);
        System.out.println("batchesPerTrial   = "+batchesPerTrial);
        System.out.println("hiddenPerUnit     = "+hiddenUnitsPerInputVector);

        System.out.println("restrictedFeedforward = "+restrictedFeedforward);


        System.out.println("trials            = "+trials);
        System.out.println("inputList         = "+inputList);
        System.out.println("probeList         = "+probeList);
        System.out.println("clearContextUnits = "+clearContextUnits);

        System.out.println("softClampingScalar = "+softClampingScalar);
        System.out.println("softClamping = "+softClamping);
        System.out.println("inputScaleFactor = "+inputScaleFactor);

        System.out.println("initialRandomWeightFactor = "+initialRandomWeightFactor);
    }

    /**
     * Copy i (i >= 1) gets preserveFactor^i on both its input and hidden units; copy 0 units are
     * not touched. With preserveFactor 0.5, copy 1 gets 0.5 and copy 2 gets 0.25. The default 0.0
     * gives 0 for every copy. The averager numbers its units after the context units, so each
     * index is offset by their count.
     */
    void configureAveragerProperties(SimpleRecurrentNetAverager srna) {
        //configure averager unit properties.  Copy 0 preservation is always 0.0

        for(int i=1;i<numInputCopies;i++) {
            // Copy i's input units are i*inputPatternWidth up to (i+1)*inputPatternWidth-1, e.g.
            // 50 to 99 for copy 1. The printed number leaves out the context offset.
            for(int neuron=i*inputPatternWidth;
                neuron<(i+1)*inputPatternWidth;
                neuron++) {
                srna.setPreserveFactor(srna.numContextNeurons+neuron,getPreserveFactorForCopy(i));
                System.out.println(
                        "Neuron "+neuron+" preserve = "+getPreserveFactorForCopy(i));
            }
        }

        for(int i=1;i<numInputCopies;i++) {
            // Counted from the first input unit, past the whole input layer. With the defaults,
            // hidden group 1 spans 200..249.
            int hiddenNeuronStart = inputPatternWidth*numInputCopies
                    +i*hiddenUnitsPerInputVector;
            int hiddenNeuronCease = hiddenNeuronStart + hiddenUnitsPerInputVector;
            for(int neuron=hiddenNeuronStart; neuron< hiddenNeuronCease; neuron++) {
                srna.setPreserveFactor(srna.numContextNeurons+neuron,getPreserveFactorForCopy(i));
                System.out.println( "Hidden neuron "+neuron+" preserve = "+getPreserveFactorForCopy(i));
            }
        }
    }

    /**
     * The zero case is handled separately because Math.pow(x, 0) is 1.0, which would give copy 0
     * full preservation.
     */
    protected double getPreserveFactorForCopy(int copyNumber) {
        if(copyNumber == 0) return 0.0;
        return Math.pow(preserveFactor,copyNumber);
    }

    /**
     * One list per file, in name order, so index i in the result matches name i in the list used
     * for output file names.
     */
    protected List readSoundPatterns(List filenames,boolean replicateFlag) {
        //reads the sound pattern of each listed file
        ArrayList result = new ArrayList();
        Iterator i = filenames.iterator();
        while(i.hasNext()) {
            result.add(readSoundPattern((String) i.next(),replicateFlag));
        }
        return result;
    }

    /**
     * Each line is split on spaces, optionally normalized or divided by its maximum, then added
     * stutterTimeSteps times. Input lists are tiled across the streams first. A blank line has
     * zero values and fails the width check.
     */
    protected List readSoundPattern(String filename,boolean replicateFlag) {
        // reads the inputs to train the network with.  Normalizes every
        //input vector if normalizeInputs mode was engaged
        try (BufferedReader f = new BufferedReader(new FileReader(filename))) {
            ArrayList result = new ArrayList();

            while(f.ready()) {
                try {
                    String s = f.readLine();
                    StringTokenizer t = new StringTokenizer(s," ",false);
                    double[] timestep = tokenizerToDoubles(t);
                    if(normalizeInputs) {
                        timestep = VectorComparer.normalize(timestep);
                    }
                    if(divideByMaxInputs) {
                        timestep = divideByMaxInputs(timestep);
                    }
                    for(int stutter=0;stutter<stutterTimeSteps;stutter++) {
                        if(replicateFlag)
                            result.add(replicateInputVector(timestep));
                        else
                            result.add(timestep);
                    }
                } catch(Exception e) {
                    // Adds the file name to the message. The outer catch also catches this, prints
                    // its stack trace, and throws the shorter "Could not read" message, so the
                    // detail appears only in that printed stack trace.
                    throw new RuntimeException("Exception occured while processing file "+
                            filename+":\n"+e.getMessage());
                }
            }
            return result;
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Could not read sound pattern file "+filename+" for processing.");
        }
    }

    /**
     * Divides every entry by the largest one: [2, 4, 1] becomes [0.5, 1.0, 0.25]. An all-zero
     * vector gives NaN in every entry, and a negative maximum flips the signs.
     */
    protected double[] divideByMaxInputs(double[] v) {
        double[] result = new double[v.length];
        double max = v[0];
        for(int i=1;i<v.length;i++) {
            if(v[i] > max) max = v[i];
        }
        for(int i=0;i<v.length;i++) {
            result[i] = v[i] / max;
        }

        return result;
    }

    /**
     * Accepts a count equal to either width, so one method reads both input and target files. A
     * non-numeric token throws NumberFormatException, which readSoundPattern wraps.
     */
    protected double[] tokenizerToDoubles(StringTokenizer t) {
        //must be equal to the input or the output pattern width
        if(t.countTokens()  != inputPatternWidth && t.countTokens() != outputPatternWidth) {
            throw new RuntimeException("Error: inputPatternWidth="+inputPatternWidth+
                    ", outputPatternWidth = "+outputPatternWidth+" but found "+t.countTokens()+" values in an input vector.");
        }
        double[] result = new double[t.countTokens()];
        int i=0;
        while(t.hasMoreTokens()) {
            result[i] = new Double( t.nextToken()).doubleValue();
            i++;
        }
        return result;
    }

    /**
     * Splits on spaces only; runs of spaces count as one gap, and tabs stay inside names. "a.txt
     * b.txt" gives [a.txt, b.txt], and an empty string gives an empty list.
     */
    protected List stringToList(String passed) {
        ArrayList result = new ArrayList();
        String s = new String(passed);
        if(! s.endsWith(" ")) s = s + " ";
        StringTokenizer t = new StringTokenizer(s," ",false);
        while (t.hasMoreTokens()) {
            result.add(t.nextToken());
        }

        return result;
    }
}
