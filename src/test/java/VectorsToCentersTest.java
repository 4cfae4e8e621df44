/*
 * Runs VectorsToCenters and VectorsToSums on a small file of vectors and checks the one value
 * printed per line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VectorsToCentersTest {

  @Test
  void printsEachLinesWeightedCenterOverAllOrTheFirstValues(@TempDir Path dir) throws Exception {
    Programs.write(dir, "vectors", "0 1 0\n1 0 3\n");
    // The center is the value-weighted mean of the positions: for 1 0 3 it is (0·1 + 2·3) / 4 =
    // 1.5, and over the first two values, 1 0, it is 0.0.
    assertEquals("1.0\n1.5\n", Programs.run(dir, "", "VectorsToCenters", "vectors"));
    assertEquals("1.0\n0.0\n", Programs.run(dir, "", "VectorsToCenters", "vectors", "2"));
  }

  @Test
  void vectorsToSumsPrintsEachLinesSum(@TempDir Path dir) throws Exception {
    Programs.write(dir, "vectors", "0 1 0\n1 0 3.5\n");
    // 1 + 0 + 3.5 = 4.5.
    assertEquals("1.0\n4.5\n", Programs.run(dir, "", "VectorsToSums", "vectors"));
  }
}
