import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/**
Creates random (but continuous) input patterns, based on
some properties in a file called continuous.prop and the stream
definitions in a file called continuous.settings.
<p>
This class uses the following hard-coded constants:
<br>The number of samples to use to approximate the variance
<p>
<i> Parameters </i><br>
* inputVectorWidth
* numToGenerate
* randomSeed
* denominator
* stutter
<p>
<i> About the file format of continuous.settings </i><br>
The file is made of a series of lines.  Each line represents a series
of input stimuli, which can be comprised of several "ticks" per line.
Ticks are written as (mean=x,variance=y,width=z,duration=t)
Where: <br>
mean is a number, truncated to an integer <br>
variance is a number<br>
width is a number, truncated to an integer<br>
duration is a number, truncated to an integer<br>
limit is optional and bounds the distance of a sample from the truncated mean (default: no bound)<br>
samples is optional and is the number of samples taken for the tick (default 1)<br>
The fields can be in any order.
<p>
Ticks are separated from one another by spaces, so a tick itself must
not contain any spaces.
2 or more spaces will be read like a single space by StringTokenizer.
*/
public class ContinuousSpeechSimulator
{
	Random random;
	public int inputVectorWidth = 40;
	public int randomSeed;
	public int numToGenerate = 10;
	public int stutter = 1;
	public double denominator = 1.0; //the denominator in the power spectrum
	public int numGenerated = 0;
	ArrayList streams = new ArrayList();
	static int uniqueStimulusID = 0;

	/**
	Creates a simulator and runs it.
	*/
    public static void main(String[] args) throws Exception
    {
    	// run() catches every exception from the reading and generating steps, so main only ever
    	// reports a failure as a printed message.
    	new ContinuousSpeechSimulator().run();
    }
    
    /**
    Runs readProperties(), init(), readSettings(), then loops over generate()
    while the condition i<numToGenerate is true
    */    
    public void run()
    {
    	// Order matters: readProperties must come before init so the seed from continuous.prop is
    	// the one given to Random.
    	try
    	{
	    	readProperties();
	    	init();
	    	readSettings();
	    	// Each call writes one stimulus and one data file per stream, so
	    	// numToGenerate*streams.size() file pairs are written in total.
	    	for (int i=0; i<numToGenerate; i++)
	    		generate();
    	}
    	catch (Exception e)
    	{
    		System.out.println("\n\nError, can't continue: \"" + e.getMessage() + "\"");
    	}
	}	

	/**
	For each line (stream) of the settings file, writes one stimulus file
	and one data file.
	<br>
	The data file lists the mean of each tick as centerN = mean.
	<br>
	For each tick, the Gaussian distribution given by its mean and variance
	is sampled as many times as the tick's samples field says, and each
	sample is written duration times to the stimulus file.
	<p>
	Stimuli is output in the following format:
	<pre>
	x x x x x x (inputVectorWidth values)
	</pre>
	The value at the sampled center is 1, and decays
	according to denominator within width/2 of the center; all others are 0.
	*/
	public void generate() throws Exception
	{		
		Iterator i = streams.iterator();
		while (i.hasNext())
		{
			List stream = (List) i.next();
			Iterator ticks = stream.iterator();
			// The ID is padded to the digit count of the total file count. For example, 3000 runs
			// with 2 streams give a maximum of 6000, so ID 7 becomes "stimulus0007".
			BufferedWriter writer = new BufferedWriter(new FileWriter("stimulus"+makeFileNumberFrom(uniqueStimulusID, numToGenerate*streams.size())));
			BufferedWriter centerWriter = new BufferedWriter(new FileWriter("data"+makeFileNumberFrom(uniqueStimulusID, numToGenerate*streams.size())));
			// Centers are numbered from 1 within each stream, so the second tick of every line is
			// written as center2.
			int tickCounter = 0; 
			while (ticks.hasNext())
			{
				Tick t = (Tick) ticks.next();
				tickCounter++;
				
				centerWriter.write("center"+tickCounter+" = " + t.getMean() + "\n");
				// Each tick contributes samples*duration lines to the stimulus file. Each sample
				// is repeated duration times unchanged.
				for (int sampleNumber = 0; sampleNumber<t.getSampleCount(); sampleNumber++)
				{
					int stimulus = t.sample();
					for (int j=0; j<t.getDuration(); j++)
						writer.write(centerToPattern(stimulus, t.getWidth()) + "\n");
				}
				System.out.print(".");
			}
			writer.close();
			centerWriter.close();
			// The counter is static, so IDs keep climbing across generate() calls and no two
			// stimuli share a file name.
			uniqueStimulusID ++;
		}

	}
	
	public String centerToPattern(int center, int stimulusWidth)
	{
		String result = "";
		// Both checks use integer width/2, so a width of 5 reaches only 2 positions on each side.
		// Indices run from 0 to inputVectorWidth-1.
		if (center >= inputVectorWidth)
			throw new RuntimeException("Widen your input vector size in continuous.prop -- center at "+center);
		if (center+stimulusWidth/2 >= inputVectorWidth)
			throw new RuntimeException("Pattern with center at "+center+" and width "+stimulusWidth+" extends beyond input pattern width -- widen your input vector size.");
		
		for (int i=0; i<inputVectorWidth; i++)
		{
			// The value at distance d is (1/denominator)^d. With denominator 1.5, width 4 and
			// center 10, positions 8 to 12 get 0.444, 0.667, 1, 0.667 and 0.444.
			if (Math.abs(i-center)<=stimulusWidth/2) //if i is within stimulusWidth/2 index of center
				result += Math.pow(1/denominator, Math.abs(i-center)) + " ";
			else
				result += "0 ";
		}
		return result.trim();
	}
	
	class Tick
	{
		double mean, variance, width, duration;	
		double limit = Double.MAX_VALUE;
		double samples = 1;
		
		public Tick (String meanAndVariance)
		{
			// Stripping the parentheses and turning '=' into ',' makes keys and values alternate
			// as tokens. For example, "(mean=3,variance=1)" becomes mean,3,variance,1.
			String s = meanAndVariance.replaceAll("\\(", "");
			s = s.replaceAll("\\)", "");
			s = s.replaceAll("=", ",");
			StringTokenizer t = new StringTokenizer(s, ",", false);
			// Fields that are not given stay at 0, except limit (no bound) and samples (1). A key with no
			// value after it makes nextToken throw.
			while (t.hasMoreTokens())
			{
				String key = t.nextToken();
				if (key.equalsIgnoreCase("mean"))
					mean = new Double(t.nextToken()).doubleValue();
				else if (key.equalsIgnoreCase("variance"))
					variance = new Double(t.nextToken()).doubleValue();
				else if (key.equalsIgnoreCase("width"))
					width = new Double(t.nextToken()).doubleValue();
				else if (key.equalsIgnoreCase("duration"))
					duration = new Double(t.nextToken()).doubleValue();
				else if (key.equalsIgnoreCase("limit"))
					limit = new Double(t.nextToken()).doubleValue();
				else if (key.equalsIgnoreCase("samples"))
					samples = new Double(t.nextToken()).doubleValue();
				else
					throw new RuntimeException("Unrecognized key: "+key+". Keys can only be: mean=, variance=, width=, duration=, samples=");
			}
		}
		
		/**
		Draws a center from the Gaussian around the truncated mean with the tick's
		variance, repeating until it lies within limit of that mean.
		*/
		public int sample()
		{
			// With zero variance the truncated mean is returned without checking limit.
			if (variance == 0)
				return (int) mean;
			else
			{
				int actualCenter = (int) mean;
				do
				{
					// Every attempt recomputes the multiplier from 5000 fresh draws, so rejected
					// attempts also advance the seeded sequence.
					actualCenter =  (int) mean+(int) Math.round(findMultiplierForVariance(variance) * (random.nextGaussian()));
				}
				while (!(Math.abs(actualCenter - (int) mean) <= limit));
				return actualCenter;
			}
		}
		
		/**
		 * The getters truncate toward zero, so a width of 4.9 is used as 4.
		 */
		public int getWidth()
		{
			return (int) width;
		}
		
		public int getDuration()
		{
			return (int) duration;
		}

		public int getSampleCount()
		{
			return (int) samples;
		}
		public int getMean()
		{
			return (int) mean;
		}
		
		@Override
		public String toString()
		{
			return "["+mean+","+variance+"]";
		}
	}

	/**
	Initializes the random number generator with randomSeed
	*/
	public void init() throws Exception
	{
		System.out.println("Random number generator initialized with seed "+randomSeed);
		random = new Random(randomSeed);
	}

	/**
	Reads the following properties from the file continuous.prop:
	<pre>
	#the total number of stimuli to output
	numToGenerate = 3000
	#number of vector units in input vector
	inputVectorWidth = 40
	#randomSeed
	randomSeed = 5
	#the denominator (the base) of the exponential to use to scale the width
	denominator = 1.5
	stutter = 2
	</pre>
	*/
	public void readProperties() throws Exception
	{
		Properties p = new Properties();
		FileInputStream in = new FileInputStream("continuous.prop");
		p.load(in);
		in.close();
		// Keys that are absent keep the field defaults. A malformed number throws, and run()
		// reports it.
		if (p.getProperty("numToGenerate") != null)
			numToGenerate = new Integer(p.getProperty("numToGenerate")).intValue();
		if (p.getProperty("inputVectorWidth") != null)
			inputVectorWidth = new Integer(p.getProperty("inputVectorWidth")).intValue();
		if (p.getProperty("denominator") != null)
			denominator = new Double(p.getProperty("denominator")).doubleValue();
		if (p.getProperty("randomSeed") != null)
			randomSeed = new Integer(p.getProperty("randomSeed")).intValue();
		if (p.getProperty("stutter") != null)
			stutter = new Integer(p.getProperty("stutter")).intValue();
	}
	
	public void readSettings() throws Exception 
	{
		BufferedReader r = new BufferedReader(new FileReader("continuous.settings"));
		// Each line is one stream. A blank line gives an empty stream, whose stimulus and data
		// files are written empty.
		while (r.ready())
		{
			String streamString = r.readLine();
			StringTokenizer t = new StringTokenizer(streamString, " ", false);
			ArrayList stream = new ArrayList();
			while (t.hasMoreTokens())
				stream.add(new Tick(t.nextToken()));
			streams.add(stream);
		}
		r.close();
	}
			
	/**
	To approximate the gaussian curve, we generate 5000 numbers from a
	random gaussian distribution,
	then compute the variance of this distribution.
	Then, we compute a sqrt(desiredvariance/actualvariance), which is the
	variance multiplier, which we multiply to each new gaussian sample to create
	our multiplied distribution with the desired variance.
	*/
	public double findMultiplierForVariance(double desiredVariance)
	{
		final int NUM_SAMPLES = 5000;
		double [] tempRand = new double[NUM_SAMPLES];
		double sum = 0, actualVariance = 0;
		
		
		for (int i=0; i<NUM_SAMPLES; i++)
		{
			tempRand[i] =  random.nextGaussian();
			sum += tempRand[i];
		}
		
		double mean = sum/NUM_SAMPLES;
		
		// Divides by N rather than N-1. Because nextGaussian has variance close to 1, a desired
		// variance of 4 gives a multiplier of about 2.
		for (int i=0; i<NUM_SAMPLES; i++)	
			actualVariance += (1/(double)NUM_SAMPLES) * (tempRand[i]-mean) * (tempRand[i]-mean);
		
		return Math.sqrt(desiredVariance/actualVariance);
	}

	private String makeFileNumberFrom(int n, int max)
	{
		String currentNumber = n+"";
		String maximumNumber = max+"";
		
		String result = currentNumber;
		
		// If n has as many or more digits than max, c is not positive and no zeros are added.
		int c = maximumNumber.length()-currentNumber.length();
		for (int i=0; i<c; i++)
			result = "0"+result;
		
		return result;
	}
}
