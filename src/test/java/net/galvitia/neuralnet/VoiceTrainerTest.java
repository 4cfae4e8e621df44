/*
 * Runs VoiceTrainer on two small sound pattern files with two input copies and checks the vectors
 * it writes. SimpleRecurrentNetWeightDumper then prints the saved net, and the test counts its
 * edges with and without restricted feedforward. Other tests check where preserve factors land,
 * the rejection of a wrong-width line, and soft clamping.
 */
package net.galvitia.neuralnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoiceTrainerTest {

  /**
   * Two input copies of width 4 give 8 input units, and 3 hidden units per copy give 6 hidden
   * units.
   */
  static final String PROPERTIES = "inputList = ba.txt da.txt\nprobeList = da.txt\n"
      + "numInputCopies = 2\ninputPatternWidth = 4\nhiddenPerUnit = 3\ntrials = 20\n"
      + "learningRate = 0.5\ninitialRandomWeightFactor = 0.5\n";

  /** Writes the settings and two patterns, da.txt with a silent (all-zero) line. */
  static void writeInputs(Path dir, String extraProperties) throws Exception {
    Programs.write(dir, "voicetrainer.prop", PROPERTIES + extraProperties,
        "ba.txt", "0 0 3 4\n0 1 0 0\n0 0 1 0\n0 0 0 1\n",
        "da.txt", "0 0 0 1\n0 0 0 0\n0 1 0 0\n1 0 0 0\n");
  }

  @Test
  void trainsWritesFiniteVectorsAndASavedNetTheDumperPrints(@TempDir Path dir) throws Exception {
    writeInputs(dir, "");
    Programs.run(dir, "", "net.galvitia.neuralnet.VoiceTrainer");
    // Each file has 3 lines from the 4-line patterns: input files have 8 values (two copies of 4)
    // and output files have 4.
    String[] written = {"ba.txt-in.txt", "ba.txt-out.txt", "da.txt-in.txt", "da.txt-out.txt",
        "da.txt-in-drive-0.txt", "da.txt-in-drive-2.txt", "da.txt-out-drive-0.txt",
        "da.txt-out-drive-2.txt", "da.txt-out-fullprobe.txt"};
    for (String name : written) {
      String[] lines = Files.readString(dir.resolve(name)).split("\n");
      assertEquals(3, lines.length, name);
      for (String line : lines) {
        String[] values = line.trim().split(" ");
        assertEquals(name.contains("-in") ? 8 : 4, values.length, name);
        for (String value : values)
          assertTrue(Double.isFinite(Double.parseDouble(value)), name + ": " + line);
      }
    }
    // each input line is scaled to unit length and laid out once per input copy
    assertTrue(Files.readString(dir.resolve("ba.txt-in.txt")).startsWith("0.0 0.0 0.6 0.8 0.0 0.0 0.6 0.8 \n"));
    String dot = Programs.run(dir, "", "net.galvitia.neuralnet.SimpleRecurrentNetWeightDumper",
        "srna-out.obj");
    // The dumper prints a graph in the dot language, one edge per connection.
    assertTrue(dot.startsWith("digraph srn {"), dot);
    // 6 context and 8 input units to 6 hidden, 6 hidden to 4 output, and 6 context copy edges
    assertEquals(84 + 24 + 6, dot.split("->", -1).length - 1);
  }

  @Test
  void restrictedFeedforwardFeedsEachHiddenGroupOnlyFromItsOwnInputCopy(@TempDir Path dir)
      throws Exception {
    writeInputs(dir, "restrictedFeedforward = true\n");
    Programs.run(dir, "", "net.galvitia.neuralnet.VoiceTrainer");
    String dot = Programs.run(dir, "", "net.galvitia.neuralnet.SimpleRecurrentNetWeightDumper",
        "srna-out.obj");
    // units: 6 context, input copies 6-9 and 10-13, hidden groups 14-16 and 17-19, outputs 20-23
    for (int pre = 6; pre < 14; pre++)
      for (int post = 14; post < 20; post++)
        assertEquals((pre - 6) / 4 == (post - 14) / 3, dot.contains("\n" + pre + " -> " + post + " "),
            pre + " -> " + post);
    // 6 · 6 context edges plus 2 · 4 · 3 input edges plus 24 output edges plus 6 copy edges gives
    // 90.
    assertEquals(90, dot.split("->", -1).length - 1);
  }

  @Test
  void preserveFactorsGoToTheInputCopyUnitsAfterTheContextUnits(@TempDir Path dir) throws Exception {
    writeInputs(dir, "preserveFactor = 0.5\n");
    VoiceTrainer trainer = new VoiceTrainer();
    // Loading the properties alone is enough to build the net.
    trainer.loadProperties(dir.resolve("voicetrainer.prop").toString());
    // units: 6 context, input copies 6-9 and 10-13
    for (int unit = 0; unit < 14; unit++)
      assertEquals(unit < 10 ? 0 : 0.5, trainer.srna.preserveFactor[unit], "unit " + unit);
  }

  @Test
  void rejectsALineOfTheWrongWidth(@TempDir Path dir) throws Exception {
    writeInputs(dir, "");
    // A 3-value line in a width-4 file must stop the run before any net is saved.
    Programs.write(dir, "da.txt", "0 0 0 1\n0 1 0\n");
    Programs.run(dir, "", "net.galvitia.neuralnet.VoiceTrainer");
    String errors = Files.readString(dir.resolve("stderr"));
    assertTrue(errors.contains("Could not read sound pattern file da.txt"), errors);
    assertTrue(errors.contains("found 3 values in an input vector"), errors);
    assertFalse(Files.exists(dir.resolve("srna-out.obj")));
  }

  @Test
  void softClampingNeedsRawInputsAndBlendsThemWithTheFedBackOutput(@TempDir Path dir)
      throws Exception {
    writeInputs(dir, "softClamping = true\n");
    Programs.run(dir, "", "net.galvitia.neuralnet.VoiceTrainer");
    // With inputs normalized by default, the run reports that soft clamping needs raw inputs.
    assertTrue(Files.readString(dir.resolve("stderr")).contains("To use true softclamping"));
    writeInputs(dir, "softClamping = true\nnormalizeInputs = false\n");
    Programs.run(dir, "", "net.galvitia.neuralnet.VoiceTrainer");
    // 0.5 * input + 0.5 * (no output yet, recentered to -1)
    assertTrue(Files.readString(dir.resolve("ba.txt-in.txt"))
        .startsWith("-0.5 -0.5 1.0 1.5 -0.5 -0.5 1.0 1.5 \n"));
  }
}
