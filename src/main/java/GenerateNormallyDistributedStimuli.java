import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GenerateNormallyDistributedStimuli {
	private PrintStream out = System.out;
	private InputStream in = System.in;

	/**
	 * The fixed seed makes the same answers produce the same gaussian draws, and so the same
	 * files, on every run.
	 */
	Random random = new Random(12345);

	// activity styles for patterns:
	private int UNIFORM_ACTIVITY = 1001;
	private int DIVIDE_BY_DISTANCE_ACTIVITY = 1002;
	/**
	 * start() overwrites this with the typed 1 or 2. generateStimulusPattern writes ones only when
	 * it equals 1, and uses the 0.9/(1+distance) falloff otherwise.
	 */
	int ACTIVITY_STYLE = UNIFORM_ACTIVITY;
	
	
	
	public static void main(String[] args) throws Exception {
		GenerateNormallyDistributedStimuli me = new GenerateNormallyDistributedStimuli();
		me.start();
	}
	
	
	//
	// This function determines what number each vector should be multiplied by
	// in order to achieve a variance of the user's choice.
	//
	public double findMultiplierForVariance(double desiredVariance) {
		// Gather statistics for gaussian distribution.
		// n = how many random numbers to use in population (in our
		// case, it's like taking n snapshots of the variance):
		int n = 1000;
		double[] tempRand = new double[n];
		// Pick random numbers:
		double sum = 0.0;
		double actualVariance = 0.0;
		// These draws come from the shared seeded generator, so they shift every later draw in
		// generateStimulusPattern.
		for (int i=0; i<n; i++) {
			tempRand[i]=random.nextGaussian();
			sum+=tempRand[i];
		}
		double mean = sum / n; 
		for (int i=0; i<n; i++) {
			actualVariance = actualVariance + 1.0/n * (tempRand[i] - mean) * (tempRand[i] - mean);
		}
		// This is the population variance (divides by n). Scaling values by k scales their
		// variance by k squared. E.g. desired 4 over a measured 1.0 gives a multiplier of 2, and a
		// desired 0 gives 0.
		out.println ("Actual variance is "+actualVariance);
		// actualVariance * sqr(N) = desiredVariance
		//   Thus,
		// sqr(N) = desiredVariance / actualVariance
		//   Thus,
		double result=Math.sqrt(desiredVariance / actualVariance);
		out.println ("Therefore, to achieve desired variance, must multiply all numbers by "+result);
		return result;
	}
	
	//
	// This is the main user interface controller for generating stimulus pattern sets:
	//
	public void start() throws Exception {
		out.println ("--------------------------------------------------------------------------------");
		out.println ("Harlow-Benton Research Project (Context Effects on Categorical Perception)");
		out.println ("Stimulus Generator -- January 2005");
		out.println ("--------------------------------------------------------------------------------");
		out.println ("");
		BufferedReader input = new BufferedReader(new InputStreamReader(in));
		out.print ("Please enter OPERATING MODE.  1 = gaussian distributions, 2 = 1/2^n distributions. [2]: ");
		// Each answer is parsed directly, so a blank line throws NumberFormatException and the
		// bracketed defaults are only hints. Only MODE 1 or 2 writes any files.
		int MODE = new Integer(input.readLine()).intValue();
		
		out.println ("1=Uniform Activity Patterns, 2 = 0.9/distFromCenter: [2]:");
		ACTIVITY_STYLE=new Integer(input.readLine()).intValue();
		
		out.print ("Duration of Context Stimulus: ");
		int contextDuration = new Integer(input.readLine()).intValue();
		out.print ("Duration of Pattern Stimulus: ");
		int patternDuration = new Integer(input.readLine()).intValue();
		out.print ("Duration of Silence after Stimulus: ");
		int silenceDuration = new Integer(input.readLine()).intValue();

		
		out.print ("Input layer width: ");
		int inputLayerWidth = new Integer(input.readLine()).intValue();
		out.print ("Width of context stimuli: ");
		int contextWidth = new Integer(input.readLine()).intValue();
		out.print ("Width of input stimuli (ODD NUMBER): ");
		int stimulusWidth = new Integer(input.readLine()).intValue();
		out.print ("Desired Variance of stimuli from their distributions: ");
		double desiredVariance = new Double(input.readLine()).doubleValue();
		// Find the multiplier required to create values with this desired variance:
		double multiplierForVariance = findMultiplierForVariance(desiredVariance);
		
		final int stimulusDistributionsPerContext = 2;
		// Now, we need some contexts.

		ArrayList contextPatterns = new ArrayList();
		HashMap contextPatternsToStimulusCenters = new HashMap();
		
		final int numContexts = 3;
		
		for (int context=0; context<numContexts; context++) {
			out.println ("* Setting up context "+context+" *");
			out.print ("  What is the center of Context input pattern? ");
			// Must be integer text, since it is parsed again at every context timestep. It is also
			// the map key, so entering the same center twice makes both list entries use the later
			// centers.
			String contextPattern=new String(input.readLine());
			// Now, setup the 2 distributions for this pattern (need 2 centers).
			contextPatterns.add(contextPattern);
			out.println ("  Now, enter the "+stimulusDistributionsPerContext+" stimulus center coordinates for this context.");
			// Now, we have to enter the stimulus center numbers...
			ArrayList stimulusCenters = new ArrayList();
			for (int stimulus=0; stimulus<stimulusDistributionsPerContext; stimulus++) {
				out.print ("    Center of distribution for stimulus #"+stimulus+": ");
				stimulusCenters.add(new Integer(input.readLine()));
			}
			contextPatternsToStimulusCenters.put(contextPattern, stimulusCenters);
		}
		
		out.print("Now -- how many stimuli to generate for EACH context? ");
		int stimuliPerContext = new Integer(input.readLine()).intValue();
		
		out.println ("Recap");
		// Now, we have our contexts lined up and their input centers...
		for (Iterator contextIterator=contextPatterns.iterator(); contextIterator.hasNext();) {
			String contextPattern=(String)(contextIterator.next());
			out.println ("For context pattern "+contextPattern);
			List stimulusCenters=(List)contextPatternsToStimulusCenters.get(contextPattern);
			for (Iterator centerIterator=stimulusCenters.iterator(); centerIterator.hasNext();) {
				out.println ("  center: "+centerIterator.next());
			}
		}
		out.println ("Generating...");
		
		if (MODE==2) {
		// Okay, generating complex stimulus environments in which the target stimulus can vary
		// with some distance D from center.
		
		// Let's name the stimulus files stimulus0, stimulus1...
		int stimulusCounter = 0;
		// Only sets the zero-padding width of file numbers. E.g. 3 contexts of 40 give 120, so
		// names run stimulus000 to stimulus119.
		int totalStimuli = stimuliPerContext * contextPatterns.size();
		for (Iterator contextIterator=contextPatterns.iterator(); contextIterator.hasNext();) {
			String contextPattern=(String)(contextIterator.next());
			// Generate as many stimuli files for this context as user desires:
			
			System.out.println ("Processing context pattern "+contextPattern);
			List stimulusCenters=(List)contextPatternsToStimulusCenters.get(contextPattern);
			
			List stimCentersRelativeToDistCenter=new ArrayList();
			
			// Build the offsets from the distribution center: the center offset gets the most
			// patterns, and each step further out gets half as many (1/2^n). A tail of length T
			// gives 3*2^T-2 offsets, so T is the shortest that covers the stimuli per distribution.
			int tailLength=(int)Math.ceil(Math.log((stimuliPerContext/2+2)/3.0)/Math.log(2));
			// Stays equal to distCenter through the loop, and is reused below for the current
			// stimulus's offset.
			int stimCenterRelativeToDistCenter=0-tailLength;
			for (int distCenter=-tailLength; distCenter<=tailLength; distCenter++) {
				int numPatternsInBar=(int)Math.pow(2, Math.abs(tailLength)-Math.abs(distCenter));
				for (int count=0; count<numPatternsInBar; count++)
					stimCentersRelativeToDistCenter.add(new Integer(stimCenterRelativeToDistCenter));
				stimCenterRelativeToDistCenter++;
				System.out.println ("stimCentersRelativeToDistCenter = "+stimCentersRelativeToDistCenter);
			}	
			
			System.out.println ("Writing "+stimulusDistributionsPerContext+" stimulus distributions for this context.");
			for (int stimulusDistribution=0; stimulusDistribution<stimulusDistributionsPerContext; stimulusDistribution++) {
				int distCenter=((Integer)stimulusCenters.get(stimulusDistribution)).intValue();
				System.out.println ("Writing "+stimuliPerContext/stimulusDistributionsPerContext+" stimuli");
				// Integer division means an odd stimuliPerContext writes one stimulus fewer per
				// context. Offsets are used in list order, from most negative up.
				for (int generated=0; generated<(stimuliPerContext/stimulusDistributionsPerContext); generated++) {
					BufferedWriter outputFile = new BufferedWriter(new FileWriter("stimulus"+makeFileNumberFrom(stimulusCounter,totalStimuli)));
					// First, in each file; write the context pattern...
					for (int t=0; t<contextDuration; t++) {
						int contextPatternCenter=(new Integer(contextPattern)).intValue();
						// A multiplier and variance of 0 mean no noise, so the block sits exactly
						// at the entered center; -1 gives silence.
						String actualContextPattern=generateStimulusPattern(contextPatternCenter, contextWidth,
													inputLayerWidth,
													0.0, 0.0);
						outputFile.write(actualContextPattern+"\n");
					}

					// Second, write the stimulus pattern...
					stimCenterRelativeToDistCenter=((Integer)stimCentersRelativeToDistCenter.get(generated)).intValue();
					String stimulusPattern=generateStimulusPattern(distCenter+stimCenterRelativeToDistCenter, stimulusWidth,
							inputLayerWidth,
							0.0, 0.0);
					for (int t=0; t<patternDuration; t++)
						outputFile.write(stimulusPattern+"\n");
					// And then now write (in a separate file) where this
					// stimulus pattern came from.
					BufferedWriter centerFile = new BufferedWriter(new FileWriter("data"+makeFileNumberFrom(stimulusCounter,totalStimuli)));
					centerFile.write("contextPatternCenter = "+contextPattern+"\n");
					centerFile.write("distributionCenter =  "+distCenter+"\n");
					centerFile.write("stimCenterRelativeToDistCenter = "+stimCenterRelativeToDistCenter+"\n");
					centerFile.close();
					
					// Third, write a few silent cycles to buffer the context input from
					// the stimulus input.
					String silencePattern="";
					for (int t=0; t<inputLayerWidth; t++) {
						silencePattern=silencePattern+"0 ";
					}
					// Same format as the patterns: single spaces between values and no trailing
					// space.
					silencePattern=silencePattern.trim();
					for (int t=0; t<silenceDuration; t++) {
						outputFile.write(silencePattern+"\n");
					}
					outputFile.close();
					stimulusCounter++;
				}
			}
		}
		
		}
		if (MODE==1) {
			
		// Let's name the stimulus files stimulus0, stimulus1...
		int stimulusCounter = 0;
		int totalStimuli = stimuliPerContext * contextPatterns.size();
		for (Iterator contextIterator=contextPatterns.iterator(); contextIterator.hasNext();) {
			String contextPattern=(String)(contextIterator.next());
			// Generate as many stimuli files for this context as user desires:
			for (int generated=0; generated<stimuliPerContext; generated++) {
				BufferedWriter outputFile = new BufferedWriter(new FileWriter("stimulus"+makeFileNumberFrom(stimulusCounter,totalStimuli)));
				// First, in each file; write the context pattern...
				for (int t=0; t<contextDuration; t++) {
					int contextPatternCenter=(new Integer(contextPattern)).intValue();
					String actualContextPattern=generateStimulusPattern(contextPatternCenter, contextWidth,
												inputLayerWidth,
												0.0, 
												0.0);
					outputFile.write(actualContextPattern+"\n");
				}
				
				// Second, decide what the center for this stimulus, and record this info:
				List stimulusCenters=(List)contextPatternsToStimulusCenters.get(contextPattern);
				// Shuffles the stored list in place, so its order carries over to later stimuli.
				// The shuffle draws from the seeded generator, so the same answers pick the same
				// centers on every run.
				Collections.shuffle(stimulusCenters, random);
				// Now, take the first one of the shuffled items -- that will be
				// the one we will use!
				int stimulusCenter=((Integer)stimulusCenters.get(0)).intValue();

				// Record the center of the distribution so that we know it later:
				BufferedWriter centerFile = new BufferedWriter(new FileWriter("data"+makeFileNumberFrom(stimulusCounter,totalStimuli)));
				centerFile.write(stimulusCenter+"\n");
				centerFile.close();

				
				// Third, write the stimulus pattern...
				String stimulusPattern=generateStimulusPattern(stimulusCenter, stimulusWidth,
														inputLayerWidth,
														multiplierForVariance, 
														desiredVariance);
				// The pattern is drawn once, so the same noisy pattern repeats at every timestep.
				for (int t=0; t<patternDuration; t++)
					outputFile.write(stimulusPattern+"\n");
				
				// Finally, write a few silent cycles to buffer the context input from
				// the stimulus input.
				String silencePattern="";
				for (int t=0; t<inputLayerWidth; t++) {
					silencePattern=silencePattern+"0 ";
				}
				silencePattern=silencePattern.trim();
				for (int t=0; t<silenceDuration; t++) {
					outputFile.write(silencePattern+"\n");
				}
				outputFile.close();
				stimulusCounter++;
			}
		}

		}
	}
	
	//
	// This routine left-pads the number with zeros to the digit count of max,
	// e.g. 0001 for number '1' and 0023 for number '23' when max has four digits.
	//
	private String makeFileNumberFrom(int n, int max) {
		// No padding is added when n already has as many digits as max, or more.
		String currentNumber=n+"";
		String maximumNumber=max+"";
		String result = currentNumber;
		int padLength=maximumNumber.length()-currentNumber.length();
		for (int i=0; i<padLength; i++)
			result="0"+result;
		return result;
	}

	
		
	/**
	 * Returns layerWidth space-separated values. Units within (stimulusWidth-1)/2 of the drawn
	 * center are active and all others are 0.
	 */
	private String generateStimulusPattern(int stimulusCenter, int stimulusWidth, int layerWidth, double multiplierForVariance, double desiredVariance) {
		String result="";
		int actualCenter=0;
		if (stimulusCenter!=-1) {
			// Loop until an actual center within desiredVariance of the
			// requested center is found.
			do {
				// Each pass takes a fresh gaussian draw, scaled and rounded to a unit index. With
				// a zero multiplier this always equals stimulusCenter.
				actualCenter=(int)Math.round(stimulusCenter+multiplierForVariance * random.nextGaussian());
				System.out.print(".");
			} while ((Math.abs(actualCenter-stimulusCenter))>desiredVariance);
		}
		// A center of -1 produces an all-zero pattern:
		if (stimulusCenter == -1) {
			actualCenter=0;
		}
		if (multiplierForVariance>0)
			out.println ("stimcenter = "+stimulusCenter+" actual center = "+actualCenter);
		for (int i=0; i<layerWidth; i++) {
 			// Width 5 covers center plus or minus 2. An even width rounds down, so width 4 also
 			// covers only plus or minus 1. Units past either edge of the layer are cut off.
 			if (Math.abs(actualCenter-i)<=((stimulusWidth-1)/2)) {
				if (stimulusCenter==-1) {
					result=result+"0";
				}
				else {
					// Falloff example: 0.9 at the center, 0.45 one unit out, 0.3 two units out.
					if (ACTIVITY_STYLE==1)
						result=result+"1";
					else
						result=result+(0.9/(1+Math.abs(actualCenter-i)));
				}
			}
			else result=result+"0";
			if (i<layerWidth-1)
				result=result+" ";
		}
		return result;
	}

}
