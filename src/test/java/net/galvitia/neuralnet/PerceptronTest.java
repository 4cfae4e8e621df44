package net.galvitia.neuralnet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PerceptronTest {

  @Test
  void anUpdateLowersTheErrorOnItsPattern() {
    Perceptron net = new Perceptron(1, 5, 0.5, 0, new int[] {2, 4, 5});
    double[] input = {1, 0};
    net.feedforward(input);
    net.backpropogate(new double[] {1});
    double before = net.getSumSquaredError();
    net.feedforward(input);
    net.backpropogate(new double[] {1});
    assertTrue(net.getSumSquaredError() < before);
  }
}
