/*
 * Checks that VectorRepresenter prints a one-hot vector for each number from -5 to 5, with the 1
 * in the slot of the number's rank.
 */
package net.galvitia.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VectorRepresenterTest {

  @Test
  void printsOneHotLinesForMinusFiveToFive(@TempDir Path dir) throws Exception {
    String[] lines = Programs.run(dir, "", "net.galvitia.tools.VectorRepresenter").split("\n");
    assertEquals(11, lines.length);
    assertEquals("-5 maps to [1 0 0 0 0 0 0 0 0 0 0]", lines[0]);
    for (int i = 0; i < 11; i++) {
      // Keeps only the text between the brackets, so -5 yields eleven slots with the 1 in slot 0.
      String[] slots = lines[i].replaceAll(".*\\[|\\]", "").split(" ");
      assertEquals(11, slots.length);
      for (int slot = 0; slot < 11; slot++)
        assertEquals(slot == i ? "1" : "0", slots[slot], lines[i]);
    }
  }
}
