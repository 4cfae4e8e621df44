package net.galvitia.neuralnet;

import java.io.Serializable;
import java.util.Random;

/**
 <P>
 Implements the base neural network functionality.
 </P>
 */
public class Perceptron implements Serializable {

    Random randomNumberGenerator;
    int numNeurons;
    public double learningRate;
    double momentumTerm; // momentum term

    // activity array with numNeurons elements
    double[] activity;
    // netInput array with numNeurons elements
    double[] netInput;
    //value for each activity array element given by
    //  activity[i] = f(netInput(i, time));

    protected double[][] weight; // weight[i][j] =  weight of connection from
    // the ith neuron to the jth neuron
    boolean[][] connected;
    /**
     * Cumulative exclusive end index of each layer, shifted by NUM_BIAS_NEURONS. E.g. breaks
     * {2,4,5} with one bias unit become {3,5,6}: unit 0 bias, 1-2 input, 3-4 hidden, 5 output.
     */
    int[] layerBreaks;
    /**
     * Each Perceptron keeps its own count; the six-argument constructor changes only its own.
     */
    public int NUM_BIAS_NEURONS = 1;
    public static final double BIAS_ACTIVATION = -1.0;
    double[][] previousDeltaWij;

    public int getNumNeurons() {
        return numNeurons;
    }

    public Perceptron() {
        // nothing to do here
    }

    public Perceptron(long randomSeed, int numNeurons, double learningRate,
		      double momentumTerm, int[] layerBreaks) {
	constructPerceptron (randomSeed, numNeurons, learningRate,
			     momentumTerm, layerBreaks);
    } // end Perceptron constructor


    public Perceptron(long randomSeed, int numNeurons, double learningRate,
		      double momentumTerm, int[] layerBreaks, int new_NUM_BIAS_NEURONS ) {
      System.out.println("Note: Number of BIAS Neurons manually changed from default of "+NUM_BIAS_NEURONS+" to "+new_NUM_BIAS_NEURONS);
      NUM_BIAS_NEURONS = new_NUM_BIAS_NEURONS;
      constructPerceptron(randomSeed, numNeurons, learningRate,
			  momentumTerm, layerBreaks);
    } // end Perceptron constructor


    protected void constructPerceptron(long randomSeed, int numNeurons, double learningRate,
				       double momentumTerm, int[] layerBreaks ) {
	randomNumberGenerator = new Random(randomSeed);

	activity = new double[numNeurons + NUM_BIAS_NEURONS];
	netInput = new double[numNeurons + NUM_BIAS_NEURONS];
	weight = new double[numNeurons + NUM_BIAS_NEURONS][numNeurons + NUM_BIAS_NEURONS];
	connected = new boolean[numNeurons + NUM_BIAS_NEURONS][numNeurons + NUM_BIAS_NEURONS];
	previousDeltaWij = new double[numNeurons + NUM_BIAS_NEURONS][numNeurons
					+ NUM_BIAS_NEURONS];
	this.layerBreaks = incrementAllBy(layerBreaks, NUM_BIAS_NEURONS);
	// From here on numNeurons includes the bias units; all raw-index methods use this total.
	this.numNeurons = numNeurons + NUM_BIAS_NEURONS;
	this.learningRate = learningRate;
	this.momentumTerm = momentumTerm;
	setUpConnectivity();

    } // end constructPerceptron

    protected double sigmoid(double x) {
	return 1.0 / (1.0 + Math.exp(-x));
    } // end sigmoid function

    protected double sigmoidDerivative(double x) {
	// Takes the net input; equals activity*(1-activity) once activity = sigmoid(x), the form
	// getDeltaWij uses.
	return sigmoid(x) * (1 - sigmoid(x));
    }

    /**
     * Scale of the initial random weights
     */
    double randomInitialScale = 1.0;
    private double totalError;
    double sumSquaredError;

    public void reinitializeRandomWeightsWith(double scale) {
      randomInitialScale = scale;
      System.out.println("Perceptron: randomInitialScale = "+randomInitialScale);
      // Redraws every connected weight; previousDeltaWij keeps its old values.
      setUpConnectivity();
    }

    /** Default width of initial random weights */
    private double smallRandomWeight() {
      // Uniform in [-0.1, 0.1) times randomInitialScale.
      return(randomInitialScale*((randomNumberGenerator.nextDouble()-0.5)/5.0));
    }


    /** Connects each layer to the next one, and the bias units to every non-input layer */
    public void setUpConnectivity() {
      for(int sourceLayer = 0; sourceLayer<layerBreaks.length; sourceLayer++) {
        // For the last layer destLayer is past the end, so inLayer is false and it gets no
        // outgoing links.
        int destLayer = sourceLayer+1;

        // synapses from each unit to each layer above
        for (int pre = 0 + NUM_BIAS_NEURONS; pre < numNeurons; pre++) {
          for (int post = 0 + NUM_BIAS_NEURONS; post < numNeurons; post++) {
            if(inLayer(sourceLayer, pre) && inLayer(destLayer, post)) {
              connected[pre][post] = true;

              weight[pre][post] = smallRandomWeight();  // [-0.1, 0.1]
            }
          }
        }

      }

      // bias units to every non-bias unit
      for (int pre = 0; pre < NUM_BIAS_NEURONS; pre++) {
        // Starts at layer 1: bias units feed every hidden and output unit but no input unit.
        for (int l = 1; l < layerBreaks.length; l++) { // for all above units, doesn't matter what the strength to input units is... not used!
          for (int post = 0+NUM_BIAS_NEURONS; post < numNeurons; post++) {
            if(inLayer(l, post)) {
               connected[pre][post] = true;
               weight[pre][post] = smallRandomWeight();
            }
          }
        }
      }
    }

    /** Copies all weights into the given perceptron */
    public void copyWeightsTo(Perceptron p) {
      // The target needs at least numNeurons units counting bias, or setWeight goes out of bounds.
      for(int i = 0; i<numNeurons; i++) {
        for(int j = 0; j<numNeurons; j++) {
          p.setWeight(i,j,weight[i][j]);
        }
      }
    }

    protected boolean inLayer(int layerNumber, int neuronNumber) {
      if (layerNumber >= layerBreaks.length)
        return false;
      // Layer 0 starts at index 0, so bias units also count as layer 0 here.
      if (layerNumber == 0) {
        if (neuronNumber >= 0 && neuronNumber < layerBreaks[0])
          return true;
      } else if (neuronNumber >= layerBreaks[layerNumber - 1] && neuronNumber < layerBreaks[layerNumber]) {
        return true;
      }
      return false;
    }

    /**
     * Feeds the input pattern forward through the network.
     *
     * The bias units are set to BIAS_ACTIVATION.
     *
     * @param inputPattern input pattern
     */
    public void feedforward(double[] inputPattern) {

      // Feedforward for bias units.
  	  for(int i=0; i < NUM_BIAS_NEURONS; i++) {
		  netInput[i] = BIAS_ACTIVATION;
		  activity[i] = BIAS_ACTIVATION;
	  }


	  int inputPatternIndex = 0;
	  // Units are computed in index order and each sums only from lower indices, so every layer
	  // must sit below the layers it feeds.
	  for (int post = 0 + NUM_BIAS_NEURONS; post < numNeurons; post++) {
	    activity[post] = 0.0;
	    netInput[post] = 0.0;

      // Feedforward for input units
	    if (inputPatternIndex < inputPattern.length) {
          netInput[post] = inputPattern[inputPatternIndex];
          activity[post] = inputPattern[inputPatternIndex];
          inputPatternIndex++;
        }

        // Feedforward for every other unit
        else {
          for (int pre = 0; pre < post; pre++) {
    	    if (connected[pre][post]) {
		  netInput[post] = netInput[post] + weight[pre][post] * activity[pre];
    	    }
    	  }
  	      activity[post] = sigmoid(netInput[post]);
	    } // end else - Feedforward to every other unit

      } // end for

    } // end feedforward

    public double[][] getDerivativeAgainstWeights() {
	double[][] derivative = new double[numNeurons][numNeurons];
	for (int post = 0; post < numNeurons; post++) {
	    for (int pre = 0; pre < numNeurons; pre++) {
		if (connected[pre][post]) {
		    derivative[pre][post] = activity[pre] * sigmoidDerivative(netInput[post]);
		}
	    }
	}
	return derivative;
    } // end getDerivativeAgainstWeights

    /* getOutputDerivativeAgainstWeights
       Derivative of the output unit activity with respect to each weight,
       for hidden-to-output and input-to-hidden connections, and those of the bias units.
    */
    public double[][] getOutputDerivativeAgainstWeights() {
	double[][] derivative = new double[numNeurons][numNeurons];

	for (int post = 0; post < numNeurons; post++) {
	    for (int pre = 0; pre < numNeurons; pre++) {
		if (connected[pre][post]) {
		    // -------------------------------------------------------------
		    // First the case of going from a hidden or bias unit onto output
		    if (inLayer(2,post)) {
			derivative[pre][post] = activity[post]*(1 - activity[post])*activity[pre];
		    }

		    // -------------------------------------------------------------
		    // Now the case of going from an input or bias unit onto a hidden unit.
		    // There are four terms to multiply together:
		    // a) The derivative of the activity at the 'post' level.
		    // b) The weight segments from the subject one to the output
		    //    level, to total up effects at the output level.
		    // c) The derivative of the output level wrt output level activity
		    // d) The activity from the subject node itself.
		    if (inLayer(1,post)) {
                int input = pre;
               int hidden = post;
               // Treats the last unit as the only output, so this fits a three-layer net with one
               // output unit.
               int output = getNumNeurons() - 1;

               derivative[input][hidden] = activity[output]*
        	   (1 - activity[output])*
        	   weight[hidden][output]*
        	   activity[hidden]*
        	   (1 - activity[hidden])*
        	   activity[input];
		    }
		}
	    }
	}
	return derivative;
    } // end getOutputDerivativeAgainstWeights


  public double[][] getDeltaWij (double[] outputPattern) {

      double[][] deltaWij = new double[numNeurons][numNeurons];

      // Sum of the output unit errors.
      totalError = 0.0;

      // error[j] for every unit j = 0, 1, 2, ..., numNeurons-1
      double[] error = new double[numNeurons]; //[j]


      //-------------------------------------------------------------------
      //*** OUTPUT UNIT ERROR ****************************************************
      //-------------------------------------------------------------------

      //
      // ERROR = (desired - activity) * derivative of SQUASHING Function =
      //       = (t-o) * f'(netInput)=(t-o)*f(netInput)*(1-f(netInput))
      //
     int outputPatternIndex = outputPattern.length - 1;
     int outputNode;
     // Pattern entries map onto the last units in order. When the loop ends, outputNode is the
     // highest non-output index.
     for (outputNode = numNeurons - 1; outputNode >= numNeurons - outputPattern.length; outputNode--) {
          error[outputNode] = (outputPattern[outputPatternIndex] - activity[outputNode])
          * activity[outputNode] * (1 - activity[outputNode]);
          // Sums signed deltas, so errors of opposite sign cancel.
          totalError = totalError + error[outputNode];
          outputPatternIndex--;
      }



      //-------------------------------------------------------------------
      //*** NON-OUTPUT UNIT ERROR ************************************************
      //-------------------------------------------------------------------

      int lastNonOutputUnit = outputNode;
     // Walking downward makes every later unit's error final before it is backpropagated. Bias
     // units get an error too, but are never a post unit.
     for (int nonOutputNode = lastNonOutputUnit; nonOutputNode >= 0; nonOutputNode--) {
          error[nonOutputNode] = 0;
          // Backpropagate terms from every connected later unit
          for (int post =  nonOutputNode+1; post  <  numNeurons; post++) {
            if (connected[nonOutputNode][post]) {
              error[nonOutputNode] = error[nonOutputNode] + error[post] * weight[nonOutputNode][post];
            }
          }
          error[nonOutputNode] = error[nonOutputNode]
              * activity[nonOutputNode]
              * (1 - activity[nonOutputNode]);
     }



     //-------------------------------------------------------------------
     //*** WEIGHT UPDATES ********************************************************
     //-------------------------------------------------------------------
      for (int pre = 0; pre < numNeurons; pre++) {
          for (int post = 0; post < numNeurons; post++) {
            // Example: learningRate 0.5, activity[pre] 0.8 and error[post] 0.1 give 0.04. Bias
            // activity is -1, so bias deltas flip sign.
            if (connected[pre][post]) {
                  // e.g., weight[hidden][output] is updated in size as below:
              deltaWij[pre][post] = (learningRate
                  * activity[pre] * error[post]);
            }
          }
      }

     return deltaWij;

	} // end getDeltaWij


  public double getSumSquaredError() {
   return sumSquaredError;
  }

  public void backpropogate(double[] outputPattern) {

   // Measured from the last feedforward, before any weight changes.
   sumSquaredError = 0.0;
   int j = 0;
   for (int i = numNeurons - outputPattern.length; i < numNeurons; i++) {

      sumSquaredError += (outputPattern[j] - activity[i])
	  	*(outputPattern[j] - activity[i]);
      j++;
   }
     double[][] deltaWij = getDeltaWij(outputPattern);

    for (int pre = 0; pre < numNeurons; pre++) {
          for (int post = 0; post < numNeurons; post++) {
            if (connected[pre][post]) {
              // With momentumTerm 0.9 and a previous step of 0.02, a raw delta of 0.04 becomes
              // 0.058; that full value is stored as the next previous step.
              deltaWij[pre][post] = deltaWij[pre][post] + momentumTerm * previousDeltaWij[pre][post];
              weight[pre][post] = weight[pre][post] + deltaWij[pre][post];
              previousDeltaWij[pre][post] = deltaWij[pre][post];
            }
          }
    }


  } // end of backpropogate method


  /**
   * Takes indices without the bias offset, unlike setWeight and getWeights, which use raw indices.
   */
  public boolean isConnected(int i, int j) {
    return connected[i+ NUM_BIAS_NEURONS][j+ NUM_BIAS_NEURONS];
  }


   public String getConnectivity() {
    String result = "";
    for (int i = 0; i < numNeurons; i++) {
      result += i + "\t->";
      for (int j = 0; j < numNeurons; j++) {
       // Also prints every pair, numNeurons squared lines, to stdout.
       System.out.println("connected["+i+"]["+j+"] = "+connected[i][j]);
        if (connected[i][j]) {
            result += " "+ j + "@("+ weight[i][j] + ")";
        }
      }
      result += "\n";
    }
    return result;
  }

  public double getTotalError() {
    return totalError;
  }

    public void setWeight(int i, int j, double value) {
	weight[i][j] = value;
    }

    public double[][] getWeights() {
	// Returns the live array; writes to it change the network.
	return weight;
    }

    public void setWeights(double[][] newWeights) {
	for(int i = 0; i < numNeurons; i++)
	  for(int j = 0; j < numNeurons; j++)
	      weight[i][j] = newWeights[i][j];
    }
    public double[] getWeights1D() {
	double[] result = new double[numNeurons*numNeurons];
	int z=0;
	for(int i = 0; i < numNeurons; i++) {
	  for(int j = 0; j < numNeurons; j++) {
	    result[z] = weight[i][j];
	    z++;
	  }
	}
	return result;
    }

    public void setWeights1D(double[] newWeights1D) {
	int z=0;
	for(int i = 0; i < numNeurons; i++) {
	  for(int j = 0; j < numNeurons; j++) {
	    // Expects at least numNeurons squared values, row-major as getWeights1D writes them.
	    weight[i][j] = newWeights1D[z];
	    z++;
	  }
	}
    }

    public double getActivity(int i) {
	// Offsets past the bias units, so index 0 is the first input unit.
	return activity[i+NUM_BIAS_NEURONS];
    }

    public double[] getActivityVector() {
      double[] result = new double[numNeurons];
      for(int i = 0; i<numNeurons; i++) { result[i] = activity[i]; }
      return result;
    }

    public double getNetInput(int i) {
	return netInput[i+NUM_BIAS_NEURONS];
    }


  private int[] incrementAllBy(int[] breaks, int value) {
    int[] result= new int[breaks.length];
    for(int i = 0; i < breaks.length; i++) {
      result[i] = value + breaks[i];
    }
    return result;
  }


  public String getGraphviz(double threshold, double lineWidthScale) {
    String result = "digraph srn {\n"+
    "ranksep=5;\n";

    int currentLayer = 0;
    result += "subgraph cluster_layer"+currentLayer + "{\n";
   for (int i = 0; i < numNeurons; i++) {
     // A unit outside the current layer opens the next cluster; bias units share the layer-0
     // cluster.
     if(!inLayer(currentLayer, i)) {
       result += " }\n"; // close previous cluster box
       currentLayer++;
       result += "subgraph cluster_layer"+currentLayer + "{\n"; // start new cluster box
     }
     result += i+";";
   }
   result += "}\n";
   result = result.replaceAll("-> ", " ");
   result = result.replaceAll("->}", " }");

   for (int i = 0; i < numNeurons; i++) {
     for (int j = 0; j < numNeurons; j++) {

       if (connected[i][j]) {

         // only show heavyweight ones...
         if(Math.abs(weight[i][j])>threshold) {

           String arrowhead;
           // Positive weights draw red with an inv arrowhead, negative blue with a tee; width is
           // lineWidthScale * |weight|.
           if(weight[i][j]>0) {
             arrowhead = "inv";
           } else {
             arrowhead = "tee";
           }

           result += i + " -> " + j + " ";

           result += "[style=\"setlinewidth("+(lineWidthScale*Math.abs(weight[i][j]))+")\" arrowhead=\""+arrowhead+"\"";
           if(arrowhead.equals("inv")) {
             result += " color=\"red\"";
           } else {
             result += " color=\"blue\"";
           }
           result += "]";
           result += ";";

           result += "\n";
                    }
      }
     }
   }
   result += "}\n";
   return result;
  }

} // end Perceptron class
