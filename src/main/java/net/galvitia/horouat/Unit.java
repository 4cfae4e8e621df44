package net.galvitia.horouat;

/**
 * a single unit
 */
public class Unit {

}
