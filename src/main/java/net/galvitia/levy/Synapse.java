/*
 * Holds a weight and one target Unit; feedforward passes that weight to addExcitation.
 */
package net.galvitia.levy;

/**
 * One synapse.
 */
public class Synapse {

  double weight = 0;

  Unit postSynaptic = null;

  public Synapse(Unit unit, double initialWeight) {
    postSynaptic = unit;
    weight = initialWeight;
  }

  /**
   * Transmit.
   */
  public void feedforward() {
    postSynaptic.addExcitation(weight);
  }

}
