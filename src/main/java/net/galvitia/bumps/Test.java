/*
 * Simulates a line of units whose activity spreads through a distance-based weight matrix, where
 * nearby units excite each other, farther ones inhibit and the farthest are unconnected. run first
 * calls initialize, which reads settings.prop into the fields and fills weight. Each timestep then
 * sums weighted input, clamps the result to [0,1], prints the row and applies any scheduled
 * stimulus.
 */
package net.galvitia.bumps;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

public class Test {

  int units = 50;

  int seed = 0;

  /**
   * Sized from units when the object is built, so changing units later does not resize these
   * arrays.
   */
  double[] activity = new double[units];

  double[][] weight = new double[units][units];

  Random rng = null;

  boolean running = true;

  double exciteDecayGradient = 1;
  double inhibitDecayGradient = 1;

  int localExcitatory = 4;

  int distantInhibitory = 9;

  double exciteWeightScale = 0.7;

  double inhibitWeightScale = 0.5;

  int timestepsToRun = 100;

  /**
   * Parallel lists: entry i pairs a timestep with the unit to stimulate then.
   */
  ArrayList<Integer> stimulusTimes = new ArrayList<>();
  ArrayList<Integer> stimulusUnits = new ArrayList<>();


  /**
   * Reads settings.prop and builds the weight matrix.
   *
   * @throws Exception when things are not as they should be
   */
  public void initialize() throws Exception {

    Properties p = new Properties();
    FileInputStream in = new FileInputStream("settings.prop");
    p.load(in);
    in.close();

    // Each key name goes to stderr before it is parsed, so when a value is missing or malformed,
    // the last name printed shows which key failed.
    System.err.println("seed"); seed = new Integer(p.getProperty("seed"));
    rng = new Random(seed);

    System.err.println("localExcitatory"); localExcitatory = new Integer(p.getProperty("localExcitatory"));
    System.err.println("distantInhibitory"); distantInhibitory = new Integer(p.getProperty("distantInhibitory"));
    System.err.println("exciteWeightScale"); exciteWeightScale = new Double(p.getProperty("exciteWeightScale"));
    System.err.println("inhibitWeightScale"); inhibitWeightScale = new Double(p.getProperty("inhibitWeightScale"));
    System.err.println("exciteDecayGradient"); exciteDecayGradient = new Double(p.getProperty("exciteDecayGradient"));
    System.err.println("inhibitDecayGradient"); inhibitDecayGradient = new Double(p.getProperty("inhibitDecayGradient"));

    String stimulusTimesString = p.getProperty("stimulusTimes");
    String stimulusUnitsString = p.getProperty("stimulusUnits");

    StringTokenizer timeTokens = new StringTokenizer(stimulusTimesString, " ", false);
    StringTokenizer unitTokens = new StringTokenizer(stimulusUnitsString, " ", false);

    // Times drive the loop, so stimulusUnits needs at least as many tokens; extra unit tokens are
    // ignored.
    while(timeTokens.hasMoreTokens()){
      stimulusTimes.add(new Integer(timeTokens.nextToken()));
      stimulusUnits.add(new Integer(unitTokens.nextToken()));
    }

    for(int pre=0; pre<units; pre++) {
      for(int post=0; post<units; post++) {
        // With scales 0.7 and 0.5, gradients 1, local 4 and distant 9: distance 0 gives 0.7
        // (self-excitation), 4 gives 0.14, 5 gives about -0.083, and 10 gives 0.
        double distance = Math.abs(pre-post);

        // connect only nearby
        if(distance>distantInhibitory) {
          // beyond the inhibitory range: no connection
        } else if(distance<=localExcitatory) {
          weight[pre][post] = 1 / (exciteDecayGradient*(distance+1));
          weight[pre][post] *= exciteWeightScale;
        } else {
          weight[pre][post] = -1 / (inhibitDecayGradient*(distance+1));
          weight[pre][post] *= inhibitWeightScale;
        }
      }
    }
  }

  /**
   * Runs the simulation, printing the activity at each timestep.
   *
   * @throws Exception when things are not as they should be
   */
  public void run() throws Exception {

    initialize();

    int timesteps = 0;
    while(running) {
      timesteps++;

      // A fresh array makes the update synchronous, since every unit reads only the previous
      // step's activity.
      double[] newActivity = new double[units];
      for(int post=0; post<units; post++) {
        for(int pre=0; pre<units; pre++) {
          newActivity[post] += activity[pre]*weight[pre][post];
        }
        if(newActivity[post]<0) { newActivity[post] = 0; }
        if(newActivity[post]>1) { newActivity[post] = 1; }
      }
      activity = newActivity;

      // Activity starts at zero, so rows stay zero until a stimulus arrives.
      displayVector(activity);

      // Only the first matching entry is applied at each timestep, and the stimulated 1 is not
      // printed; only its spread shows on the next row.
      if(stimulusTimes.contains(timesteps)) {
        activity[stimulusUnits.get(stimulusTimes.indexOf(timesteps))] = 1;
      }

      // With timestepsToRun 100, timesteps 1 to 101 each print a row, so there are 101 rows.
      if(timesteps>timestepsToRun) { running = false; }

    }
  }

  /**
   * Display the activity.
   */
  public void displayVector(double[] x) {
    for(int i=0; i<x.length; i++) {
      System.out.printf("%.2f ", x[i]);
    }
    System.out.println("");
  }


  /**
   * Main method. Runs a new instance of Test.
   *
   * @throws Exception when things are not as they should be
   */
  public static void main(String[] args) throws Exception {
    new Test().run();
  }
}
