/*
 * Feeds GenerateNormallyDistributedStimuli its interactive answers on standard input and checks
 * the stimulus and data files it writes. One test compares two runs for identical output, and two
 * tests check the halving mode's placement and offsets.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateNormallyDistributedStimuliTest {

  /** Mode, activity style, durations, widths and variance, 3 contexts, stimuli per context. */
  static String answers(int mode, int width, int stimulusWidth, int variance, int perContext) {
    // Three contexts follow the variance, each as a number and then two centers: 3 with 8 and 12,
    // 10 with 6 and 14, and 17 with 5 and 15.
    return mode + "\n1\n1\n2\n1\n" + width + "\n1\n" + stimulusWidth + "\n" + variance + "\n"
        + "3\n8\n12\n10\n6\n14\n17\n5\n15\n" + perContext + "\n";
  }

  static String run(Path dir, String answers) throws Exception {
    return Programs.run(dir, answers, "GenerateNormallyDistributedStimuli");
  }

  @Test
  void gaussianModeWritesTheSameFilesForTheSameAnswers(@TempDir Path one, @TempDir Path two)
      throws Exception {
    // Identical answers must give byte-identical files in two separate folders.
    run(one, answers(1, 20, 3, 1, 6));
    run(two, answers(1, 20, 3, 1, 6));
    List<String> centers = List.of("8", "12", "6", "14", "5", "15");
    // Three contexts times six stimuli each gives 18 files, numbered with two digits.
    for (int i = 0; i < 18; i++) {
      String number = (i < 10 ? "0" : "") + i;
      for (String name : new String[] {"stimulus" + number, "data" + number})
        assertArrayEquals(Files.readAllBytes(one.resolve(name)), Files.readAllBytes(two.resolve(name)), name);
      // A center's index in the list, halved, gives its context, and files come six per context in
      // order, so stimulus 7 belongs to context 1.
      int center = centers.indexOf(Files.readString(one.resolve("data" + number)).trim());
      assertEquals(i / 6, center / 2, "data" + number);
      assertEquals(4, Files.readString(one.resolve("stimulus" + number)).split("\n").length);
    }
  }

  @Test
  void halvingModeWritesAContextOnUnitZeroAndTwoStimuliPerContext(@TempDir Path dir)
      throws Exception {
    // Replacing the first context number 3 with 0 puts that context on unit 0, so the first line
    // starts with 1.
    run(dir, answers(2, 20, 1, 0, 2).replace("\n3\n8\n", "\n0\n8\n"));
    assertTrue(Files.readString(dir.resolve("stimulus0")).startsWith("1 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0\n"));
    for (int i = 0; i < 6; i++)
      assertTrue(Files.readString(dir.resolve("data" + i)).contains("stimCenterRelativeToDistCenter = 0\n"));
  }

  @Test
  void halvingModeWrites120StimuliWithOffsetsWithinTheTail(@TempDir Path dir) throws Exception {
    // Forty stimuli per context across three contexts gives 120 files, numbered with three digits.
    run(dir, answers(2, 30, 1, 0, 40));
    int[] offsetCounts = new int[7];
    for (int i = 0; i < 120; i++) {
      String number = String.format("%03d", i);
      assertTrue(Files.exists(dir.resolve("stimulus" + number)), number);
      Properties data = new Properties();
      data.load(new FileInputStream(dir.resolve("data" + number).toFile()));
      int offset = Integer.parseInt(data.getProperty("stimCenterRelativeToDistCenter"));
      assertTrue(Math.abs(offset) <= 3, number + ": " + offset);
      offsetCounts[offset + 3]++;
    }
    // Offset 0 must be counted more often than any other offset.
    for (int offset = -3; offset <= 3; offset++)
      assertTrue(offset == 0 || offsetCounts[offset + 3] < offsetCounts[3], "offset " + offset);
  }
}
