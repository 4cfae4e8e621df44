/*
 * Runs PerceptronTrainer on XOR, described by four input files and their target files. It checks
 * that the printed outputs come near the targets, and that a saved net reloads to give the same
 * outputs.
 */
package net.galvitia.neuralnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import net.galvitia.Programs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerceptronTrainerTest {

  static final double[] XOR = {0, 1, 1, 0};

  /** Writes XOR patterns and settings with the given trials and extra properties, then runs. */
  static String trainXor(Path dir, int trials, String extraProperties) throws Exception {
    // inputs.txt and outputs.txt list, in matching order, the pattern file for each input and its
    // target.
    Programs.write(dir, "perceptrontrainer.prop", "inputLayer = 2\nhiddenLayer = 3\noutputLayer = 1\n"
        + "trials = " + trials + "\nrandomSeed = 1\nlearningRate = 0.5\nmomentumTerm = 0.9\n" + extraProperties,
        "in00", "0 0\n", "in01", "0 1\n", "in10", "1 0\n", "in11", "1 1\n", "out0", "0\n", "out1", "1\n",
        "inputs.txt", "in00\nin01\nin10\nin11\n", "outputs.txt", "out0\nout1\nout1\nout0\n");
    return Programs.run(dir, "", "net.galvitia.neuralnet.PerceptronTrainer");
  }

  /** The four output activities printed after "Output layer activities." */
  static double[] outputs(String printed) {
    // The text after the marker, one output per line in the order of inputs.txt.
    String[] lines = printed.split("Output layer activities.\n")[1].split("\n");
    double[] result = new double[4];
    for (int i = 0; i < 4; i++)
      result[i] = Double.parseDouble(lines[i].trim());
    return result;
  }

  @Test
  void learnsXorSavesTheNetAndLoadsItBack(@TempDir Path dir) throws Exception {
    double[] learnt = outputs(trainXor(dir, 5000, ""));
    // After 5000 trials each output must lie within 0.1 of its XOR target.
    assertArrayEquals(XOR, learnt, 0.1);
    // The saved net becomes the one to load; with 0 trials, the reloaded net must give exactly the
    // same outputs and save output.obj again.
    Files.move(dir.resolve("output.obj"), dir.resolve("input.obj"), StandardCopyOption.REPLACE_EXISTING);
    String printed = trainXor(dir, 0, "");
    assertTrue(printed.contains("Loading perceptron from input.obj file."));
    assertArrayEquals(learnt, outputs(printed));
    assertTrue(Files.exists(dir.resolve("output.obj")));
  }

  @Test
  void reportsTheOutputUnitWithTwoBiasUnits(@TempDir Path dir) throws Exception {
    // The same XOR training with a second bias unit must still reach the targets and save the net.
    assertArrayEquals(XOR, outputs(trainXor(dir, 5000, "numBiasNeurons = 2\n")), 0.1);
    assertTrue(Files.exists(dir.resolve("output.obj")));
  }
}
