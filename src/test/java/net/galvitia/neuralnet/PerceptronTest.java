/*
 * Unit tests for Perceptron. They check that one backpropagation step lowers the error, that the
 * analytic output derivatives agree with numeric ones, and that the bias count stays with its own
 * net.
 */
package net.galvitia.neuralnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PerceptronTest {

  @Test
  void anUpdateLowersTheErrorOnItsPattern() {
    // Layer bounds 2, 4 and 5 give, per the note below, bias unit 0, inputs 1-2, hidden 3-4 and
    // output 5.
    Perceptron net = new Perceptron(1, 5, 0.5, 0, new int[] {2, 4, 5});
    double[] input = {1, 0};
    net.feedforward(input);
    net.backpropogate(new double[] {1});
    // The error of the first presentation, measured before its weight update.
    double before = net.getSumSquaredError();
    net.feedforward(input);
    net.backpropogate(new double[] {1});
    assertTrue(net.getSumSquaredError() < before);
  }

  @Test
  void outputDerivativesMatchTheOutputsChangeWithEachWeight() {
    Perceptron net = new Perceptron(1, 5, 0.5, 0, new int[] {2, 4, 5});
    double[] input = {0.5, 0.8};
    net.feedforward(input);
    double[][] derivative = net.getOutputDerivativeAgainstWeights();
    double[][] weight = net.getWeights();
    // unit 0 is the bias, 1-2 inputs, 3-4 hidden, 5 the output
    for (int pre = 0; pre < 6; pre++)
      for (int post = 0; post < 6; post++)
        if (net.connected[pre][post]) {
          // A central difference: nudge the weight up and down by 1e-6, then divide the output
          // change by 2e-6.
          weight[pre][post] += 1e-6;
          net.feedforward(input);
          double up = net.getActivity(4);
          weight[pre][post] -= 2e-6;
          net.feedforward(input);
          double down = net.getActivity(4);
          // Restoring the weight keeps every later check on the unchanged net.
          weight[pre][post] += 1e-6;
          assertEquals((up - down) / 2e-6, derivative[pre][post], 1e-7, pre + " -> " + post);
        }
  }

  @Test
  void aNetKeepsItsBiasCountWhenAnotherIsBuilt() {
    Perceptron twoBias = new Perceptron(1, 5, 0.5, 0, new int[] {2, 4, 5}, 2);
    twoBias.feedforward(new double[] {1, 0});
    double output = twoBias.getActivity(4);
    // Building a one-bias net in between must not change the two-bias net's output.
    new Perceptron(1, 5, 0.5, 0, new int[] {2, 4, 5}, 1);
    twoBias.feedforward(new double[] {1, 0});
    assertEquals(output, twoBias.getActivity(4));
  }
}
