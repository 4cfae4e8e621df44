/*
 * Unit tests for SimpleRecurrentNet and its averaging subclass. They cover context copying, online
 * against batch weight updates, and the running-average blending of inputs.
 */
package net.galvitia.neuralnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SimpleRecurrentNetTest {

  static final double[] INPUT = {1, 0};
  static final double[] TARGET = {1, 0};

  /** 3 context units (0-2), inputs 3-4, hidden 5-7, outputs 8-9. */
  static SimpleRecurrentNet net() {
    return new SimpleRecurrentNet(1, 7, 0.5, 0, new int[] {2, 5, 7}, 1.0);
  }

  /** The sum squared error of one fresh step, before its weight update. */
  static double step(SimpleRecurrentNet net) {
    // Clearing the context and the error measure makes every step start from the same state and
    // measure only itself.
    net.clearContextUnits();
    net.clearSSEMeasure();
    net.feedforward(INPUT);
    net.backpropogate(TARGET);
    return net.getSumSquaredError();
  }

  @Test
  void anUpdateLowersTheErrorAndTheContextTakesTheHiddenActivities() {
    SimpleRecurrentNet net = net();
    double before = step(net);
    // After a step, each of the 3 context units holds the matching hidden unit's activity.
    for (int k = 0; k < 3; k++)
      assertEquals(net.activity[5 + k], net.activity[k]);
    assertTrue(step(net) < before);
  }

  @Test
  void batchUpdateChangesWeightsOnlyAtBatchUpdateWeights() {
    SimpleRecurrentNet net = net();
    // In batch mode, two steps leave the hidden unit's incoming weights unchanged until
    // batchUpdateWeights applies them.
    net.setBatchUpdate(true);
    double[] initial = net.weight[5].clone();
    double before = step(net);
    step(net);
    assertArrayEquals(initial, net.weight[5]);
    net.batchUpdateWeights();
    assertFalse(Arrays.equals(initial, net.weight[5]));
    assertTrue(step(net) < before);
  }

  @Test
  void averagerInputsBlendThePreviousNetInputByTheirPreserveFactorUntilAReset() {
    SimpleRecurrentNetAverager net = new SimpleRecurrentNetAverager(1, 7, 0.5, 0, new int[] {2, 5, 7});
    // The factor is set on unit 3, which getActivity(0) reads here: input 1 gives 0.75 · 1 = 0.75,
    // then input 0 gives 0.25 · 0.75 + 0.75 · 0 = 0.1875.
    net.setPreserveFactor(3, 0.25);
    net.feedforward(new double[] {1, 1});
    assertEquals(0.75, net.getActivity(0));
    net.feedforward(new double[] {0, 0});
    assertEquals(0.25 * 0.75, net.getActivity(0));
    // The second input has no factor, so it shows its raw input of 0.
    assertEquals(0.0, net.getActivity(1));
    // The reset drops the kept value, so input 1 again gives 0.75.
    net.resetRunningAveragers();
    net.feedforward(new double[] {1, 1});
    assertEquals(0.75, net.getActivity(0));
  }
}
