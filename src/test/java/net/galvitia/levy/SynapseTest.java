/*
 * Checks that each feedforward call adds the synapse's weight to its unit's excitation.
 */
package net.galvitia.levy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SynapseTest {

  @Test
  void feedforwardAddsTheWeightToTheUnitEachCall() {
    Unit unit = new Unit();
    Synapse synapse = new Synapse(unit, 0.25);
    synapse.feedforward();
    assertEquals(0.25, unit.excitation);
    synapse.feedforward();
    // 0.25 + 0.25 from the first synapse, then -1 from a new one, leaves -0.5.
    new Synapse(unit, -1).feedforward();
    assertEquals(-0.5, unit.excitation);
  }
}
