/*
 * Writes one data file and two result files for each of several stimuli, runs
 * DistributionVarianceMeasurer on them and checks what it prints. Stimuli are grouped by their
 * center2 value, and each group's means and variances are printed for the desired and observed
 * values.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionVarianceMeasurerTest {

  @Test
  void printsShiftsMeansAndVariancesPerSecondCenter(@TempDir Path dir) throws Exception {
    // Each row's printed shift is observed minus desired: 5.0 - 4.0 = 1.0, 5.0 - 6.0 = -1.0, 7.0 -
    // 6.0 = 1.0 and 9.0 - 8.0 = 1.0.
    String[] centers = {"5", "5", "7", "7"};
    String[] desired = {"4.0", "6.0", "6.0", "8.0"};
    String[] observed = {"5.0", "5.0", "7.0", "9.0"};
    for (int i = 0; i < 4; i++)
      Programs.write(dir, "data" + i, "center1 = 1\ncenter2 = " + centers[i] + "\n",
          i + ".centersDesired", "0\n" + desired[i] + "\n", i + ".centersOutput", "0\n" + observed[i] + "\n");
    // The result files hold the value on their second line here, and on their only line in the
    // next test, matching the last argument of 1 and 0.
    String printed = Programs.run(dir, "", "DistributionVarianceMeasurer", "4", "1");
    for (String shift : new String[] {"5 4.0 1.0 ", "5 6.0 -1.0 ", "7 6.0 1.0 ", "7 8.0 1.0 "})
      assertTrue(printed.contains(shift + "\n"), shift);
    // Center 5 has desired 4 and 6, giving mean 5.0 and variance ((4-5)² + (6-5)²) / 2 = 1.0;
    // observed 7 and 9 for center 7 give mean 8.0 and variance 1.0.
    assertTrue(printed.contains("Original Means:\n\n7  7.0\n5  5.0\n\n"
        + "Observed Means:\n\n7  8.0\n5  5.0\n\n"
        + "Original Variances:\n\n7  1.0\n5  1.0\n\n"
        + "Observed Variances:\n\n7  1.0\n5  0.0\n"), printed);
  }

  @Test
  void closesEachFileItReads(@TempDir Path dir) throws Exception {
    for (int i = 0; i < 100; i++)
      Programs.write(dir, String.format("data%03d", i), "center2 = 5\n",
          i + ".centersDesired", "2.0\n", i + ".centersOutput", "1.0\n");
    // 300 files read under a limit of 40 open at once
    String printed = Programs.run(dir, "", 40, "DistributionVarianceMeasurer", "100", "0");
    // Reaching the means needs each file closed after reading, since 300 files exceed the 40 that
    // may be open at once; stderr is shown on failure.
    assertTrue(printed.contains("Observed Means:\n\n5  1.0\n"), Files.readString(dir.resolve("stderr")));
  }

  @Test
  void throwsTheUsageWithFewerThanTwoArguments(@TempDir Path dir) throws Exception {
    // A single argument is fewer than the program needs, so the usage text goes to stderr.
    Programs.run(dir, "", "DistributionVarianceMeasurer", "4");
    assertTrue(Files.readString(dir.resolve("stderr")).contains("Usage: java DistributionVarianceMeasurer"));
  }
}
