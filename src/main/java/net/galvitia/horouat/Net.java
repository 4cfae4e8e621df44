package net.galvitia.horouat;

/**
 * the whole ball of wax
 */
public class Net {

  /**
   * how many nodes we expect to connect to node i
   * in other words, n*cp = k or number of links per node
   *
   * (so overall, for n*n we expect there to be n*n*cp links, in other words, nkcp)
   */
  double connectProbability = 0.1;

}
