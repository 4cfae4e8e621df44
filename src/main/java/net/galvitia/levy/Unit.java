package net.galvitia.levy;

/**
 * One unit, which totals the excitation its synapses pass to it.
 */
public class Unit {

  double excitation = 0;

  /**
   * Adds the given amount to this unit's total excitation.
   */
  public void addExcitation(double amount) {
    excitation += amount;
  }

}
