/*
 * Runs the bumps Test program with a fixed settings file and checks the activity grid it prints.
 * The grid has one row per time step and one column per unit. Activity must stay zero before the
 * stimulus time and far from the stimulated unit, and be positive close to it afterwards.
 */
package net.galvitia.bumps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestTest {

  @Test
  void printsActivitiesThatSpreadAroundTheStimulatedUnitAfterItsTime(@TempDir Path dir) throws Exception {
    Programs.write(dir, "settings.prop", "seed = 1\nlocalExcitatory = 4\ndistantInhibitory = 9\n"
        + "exciteWeightScale = 0.5\ninhibitWeightScale = 1.5\nexciteDecayGradient = 1\n"
        + "inhibitDecayGradient = 1\nstimulusTimes = 5\nstimulusUnits = 20\n");
    String[] lines = Programs.run(dir, "", "net.galvitia.bumps.Test").split("\n");
    // 101 rows of 50 unit activities each.
    assertEquals(101, lines.length);
    for (int line = 0; line < 101; line++) {
      String[] units = lines[line].trim().split(" ");
      assertEquals(50, units.length);
      for (int unit = 0; unit < 50; unit++) {
        double activity = Double.parseDouble(units[unit]);
        // Rows before time 5 and units more than 9 away from unit 20 are zero, the bound matching
        // the distantInhibitory setting; units within 2 of unit 20 must be active.
        if (line < 5 || Math.abs(unit - 20) > 9)
          assertEquals(0, activity, "line " + line + " unit " + unit);
        else if (Math.abs(unit - 20) <= 2)
          assertTrue(activity > 0, "line " + line + " unit " + unit);
      }
    }
  }
}
