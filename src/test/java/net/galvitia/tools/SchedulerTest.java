/*
 * Runs FormantScheduler and KlattScheduler on small schedule files and checks the 40-column frames
 * they write to the .freq file. Points are set at given time steps and interpolated linearly
 * between them. Without a timesteps line, both schedulers fall back to 200 steps.
 */
package net.galvitia.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchedulerTest {

  /**
   * Splits a .freq file into rows and requires 40 fields in every row.
   */
  static String[][] rows(Path file) throws Exception {
    String[] lines = Files.readString(file).split("\n");
    String[][] result = new String[lines.length][];
    for (int i = 0; i < lines.length; i++) {
      result[i] = lines[i].trim().split(" ");
      assertEquals(40, result[i].length);
    }
    return result;
  }

  @Test
  void formantSchedulerInterpolatesEachChannelBetweenItsPoints(@TempDir Path dir) throws Exception {
    // Channel 1 goes from 500 Hz at step 0 to 700 Hz at step 4, so step 2 gives 600, and its
    // amplitude runs 50, 55, 60, 65, 70.
    Programs.write(dir, "s", "timesteps 5\nchannel 1 @ 0 frequency 500 amplitude 50\n"
        + "channel 1 @ 4 frequency 700 amplitude 70\n"
        + "channel 2 @ 0 frequency 1500 amplitude 40\nchannel 2 @ 2 frequency 1300 amplitude 30\n");
    Programs.run(dir, "", "net.galvitia.tools.FormantScheduler", "s");
    String[][] rows = rows(dir.resolve("s.freq"));
    assertEquals(5, rows.length);
    for (int t = 0; t < 5; t++) {
      // channel c's amplitude is formant c's, in slot 24 + (c-1)*2
      assertEquals("" + (500 + 50 * t), rows[t][2]);
      assertEquals("" + (50 + 5 * t), rows[t][24]);
      // A slot the schedule never sets stays 4170 at every step.
      assertEquals("4170", rows[t][10]);
      // channel 2 holds its last point to the end
      assertEquals("" + (1500 - 100 * Math.min(t, 2)), rows[t][4]);
      assertEquals("" + (40 - 5 * Math.min(t, 2)), rows[t][26]);
    }
    // without a timesteps line the schedule runs the default 200 steps
    Programs.write(dir, "s", "channel 1 @ 0 frequency 500 amplitude 50\n");
    Programs.run(dir, "", "net.galvitia.tools.FormantScheduler", "s");
    rows = rows(dir.resolve("s.freq"));
    assertEquals(200, rows.length);
    assertEquals("500", rows[0][2]);
  }

  @Test
  void klattSchedulerInterpolatesSetNamesAndFillsTheRestFromTheDefaultFrame(@TempDir Path dir)
      throws Exception {
    // F1 is set at times 1 and 4, so time 2 gives 500 + 300 / 3 = 600; the bar sets two names at
    // one time.
    Programs.write(dir, "s", "timesteps 5\nt = 1\nF1 = 500\nt = 2\nF2 = 1500\nt = 4\nF1 = 800 | AV = 60\n");
    Programs.run(dir, "", "net.galvitia.tools.KlattScheduler", "s");
    String[][] rows = rows(dir.resolve("s.freq"));
    // Five time steps give rows for times 1 to 4.
    assertEquals(4, rows.length);
    for (int t = 1; t < 5; t++) {
      assertEquals("" + (400 + 100 * t), rows[t - 1][2]);
      // AV, set only at time 4, keeps the default 70 before it.
      assertEquals(t < 4 ? "70" : "60", rows[t - 1][1]);
      // F2, set only at time 2, takes the default before and after it
      assertEquals(t == 2 ? "1500" : "1250", rows[t - 1][4]);
    }
    // without a timesteps line the schedule runs the default 200 steps
    Programs.write(dir, "s", "t = 1\nF1 = 500\n");
    Programs.run(dir, "", "net.galvitia.tools.KlattScheduler", "s");
    rows = rows(dir.resolve("s.freq"));
    // The default of 200 steps yields rows for times 1 to 199.
    assertEquals(199, rows.length);
    assertEquals("500", rows[0][2]);
    Programs.write(dir, "s", "timesteps 5\nt = 1\nF9 = 500\n");
    Programs.run(dir, "", "net.galvitia.tools.KlattScheduler", "s");
    // A name outside the frame is reported on stderr.
    assertTrue(Files.readString(dir.resolve("stderr")).contains("Unknown variable F9 was used."));
  }
}
