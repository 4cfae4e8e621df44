package net.galvitia.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchedulerTest {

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
    Programs.write(dir, "s", "timesteps 5\nchannel 1 @ 0 frequency 500 amplitude 50\n"
        + "channel 1 @ 4 frequency 700 amplitude 70\n");
    Programs.run(dir, "", "net.galvitia.tools.FormantScheduler", "s");
    String[][] rows = rows(dir.resolve("s.freq"));
    assertEquals(5, rows.length);
    for (int t = 0; t < 5; t++) {
      assertEquals("" + (500 + 50 * t), rows[t][2]);
      assertEquals("" + (50 + 5 * t), rows[t][26]);
      assertEquals("4170", rows[t][10]);
    }
  }

  @Test
  void klattSchedulerInterpolatesSetNamesAndFillsTheRestFromTheDefaultFrame(@TempDir Path dir)
      throws Exception {
    Programs.write(dir, "s", "timesteps 5\nt = 1\nF1 = 500\nt = 4\nF1 = 800 | AV = 60\n");
    Programs.run(dir, "", "net.galvitia.tools.KlattScheduler", "s");
    String[][] rows = rows(dir.resolve("s.freq"));
    assertEquals(4, rows.length);
    for (int t = 1; t < 5; t++) {
      assertEquals("" + (400 + 100 * t), rows[t - 1][2]);
      assertEquals(t < 4 ? "70" : "60", rows[t - 1][1]);
    }
    Programs.write(dir, "s", "timesteps 5\nt = 1\nF9 = 500\n");
    Programs.run(dir, "", "net.galvitia.tools.KlattScheduler", "s");
    assertTrue(Files.readString(dir.resolve("stderr")).contains("Unknown variable F9 was used."));
  }
}
