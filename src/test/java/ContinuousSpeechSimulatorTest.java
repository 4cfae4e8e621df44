/*
 * Runs the ContinuousSpeechSimulator program as a separate process in a temporary folder, after
 * writing its properties and a settings file. It then checks the stimulus and data files it writes
 * and the errors it prints. Each settings line is one stream of parenthesised patterns, and the
 * program writes stimulusN and dataN for stream N.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContinuousSpeechSimulatorTest {

  /**
   * One generated set of 8-unit vectors whose values fall off by halving, which the test name ties
   * to the denominator of 2.
   */
  static final String PROPERTIES = "numToGenerate = 1\ninputVectorWidth = 8\nrandomSeed = 1\ndenominator = 2\n";

  static String run(Path dir, String settings) throws Exception {
    Programs.write(dir, "continuous.prop", PROPERTIES, "continuous.settings", settings);
    return Programs.run(dir, "", "ContinuousSpeechSimulator");
  }

  @Test
  void writesEachStreamsPatternsDecayingByTheDenominator(@TempDir Path dir) throws Exception {
    // Mean 3 with width 2 covers units 2 to 4, peaking at 1.0 and halving one step out, and
    // duration 2 writes that line twice; width 4 around mean 5 reaches two steps each way, giving
    // 0.25 0.5 1.0 0.5 0.25 on units 3 to 7.
    run(dir, "(mean=3,variance=0,width=2,duration=2)\n"
        + "(mean=5,variance=0,width=4,duration=1) (mean=4,variance=4,width=0,duration=1,samples=20,limit=1)\n");
    assertEquals("0 0 0.5 1.0 0.5 0 0 0\n0 0 0.5 1.0 0.5 0 0 0\n", Files.readString(dir.resolve("stimulus0")));
    assertEquals("center1 = 3\n", Files.readString(dir.resolve("data0")));
    assertEquals("center1 = 5\ncenter2 = 4\n", Files.readString(dir.resolve("data1")));
    String[] lines = Files.readString(dir.resolve("stimulus1")).split("\n");
    // One line for the first pattern's single tick, plus 20 lines for the second pattern's 20
    // samples.
    assertEquals(21, lines.length);
    assertEquals("0 0 0 0.25 0.5 1.0 0.5 0.25", lines[0]);
    // each gaussian sample of the second tick lies within limit 1 of its mean 4
    for (int i = 1; i < 21; i++)
      assertTrue(lines[i].matches("0 0 0 (1.0 0 0|0 1.0 0|0 0 1.0) 0 0"), lines[i]);
  }

  @Test
  void samplesAFractionalMeanWithNoLimitAroundItsTruncatedMean(@TempDir Path dir) throws Exception {
    // No limit key is given, so sampling around the mean is not clipped.
    run(dir, "(mean=4.5,variance=1,width=0,duration=1,samples=20)\n");
    String[] lines = Files.readString(dir.resolve("stimulus0")).split("\n");
    assertEquals(20, lines.length);
    // with no limit the variance spreads the samples
    assertTrue(Arrays.stream(lines).distinct().count() > 1);
  }

  @Test
  void reportsAnUnknownKeyAndAPatternBeyondTheVector(@TempDir Path dir) throws Exception {
    String printed = run(dir, "(mean=3,colour=2)\n");
    assertTrue(printed.contains("Error, can't continue: \"Unrecognized key: colour."), printed);
    // Mean 7 with width 4 would reach unit 9, past the last unit 7 of an 8-unit vector.
    printed = run(dir, "(mean=7,variance=0,width=4,duration=1)\n");
    assertTrue(printed.contains("extends beyond input pattern width"), printed);
  }
}
