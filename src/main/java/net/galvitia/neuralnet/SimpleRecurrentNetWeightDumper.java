/*
 * Loads a serialized SimpleRecurrentNet from the file named by the first argument and prints what
 * its getGraphviz returns, passing an optional threshold and line-width scale read from the second
 * and third arguments.
 */
package net.galvitia.neuralnet;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

/** This program reads a saved recurrent network, and prints it out graphically using GraphViz dot notation. */
public class SimpleRecurrentNetWeightDumper {

	public static void main(String[] args) throws Exception {
    
    // Threshold 0 and scale 1 hold when those arguments are omitted.
    double threshold = 0;
    double lineWidthScale = 1;
    if (args.length == 0) { 
    	System.out.println("Please pass the name of a recurrent network to load.");
    	System.exit(-1);
    }
    String filename = args[0];    
    if (args.length > 1) {
    	threshold = new Double(args[1]);
      System.err.println("Threshold set to "+threshold);
    }
    if (args.length > 2) {
      lineWidthScale = new Double(args[2]);
      System.err.println("lineWidthScale set to "+lineWidthScale);
    }
    ObjectInputStream is = new ObjectInputStream(new FileInputStream(filename));
  	SimpleRecurrentNet srn = (SimpleRecurrentNet) is.readObject();
  	System.out.println(srn.getGraphviz(threshold, lineWidthScale));
  }
  
}
