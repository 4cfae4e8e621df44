/*
 * Checks that MultipleCosineComparisons prints the cosine between each output file's first line
 * and each meaning vector, sixteen values to a row.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipleCosineComparisonsTest {

  @Test
  void printsEachFirstLinesCosineWithEachMeaningSixteenARow(@TempDir Path dir) throws Exception {
    Programs.write(dir, "meaning000", "1 0\n", "meaning001", "0 1\n", "meaning002", "1 1\n", "meaning003", "-1 0\n");
    for (int i = 0; i < 120; i++)
      Programs.write(dir, String.format("stimulus%03d-out.txt", i), (i % 2 == 0 ? "3 0" : "0 2") + "\n9 9\n");
    String[] rows = Programs.run(dir, "", "MultipleCosineComparisons").split("\n");
    // 120 files times 4 meanings gives 480 values, or 30 rows of 16, each row covering four files.
    assertEquals(30, rows.length);
    double half = Math.sqrt(0.5);
    // For the vector 3 0 against the meaning 1 1, the cosine is 3 / (3 · √2) = √0.5.
    double[] expected = {1, 0, half, -1, 0, 1, half, 0};
    for (String row : rows) {
      String[] values = row.trim().split(" ");
      assertEquals(16, values.length);
      for (int i = 0; i < 16; i++)
        assertEquals(expected[i % 8], Double.parseDouble(values[i]), 1e-12);
    }
  }
}
