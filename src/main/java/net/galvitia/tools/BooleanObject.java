package net.galvitia.tools;

/** This class wraps a boolean value such that it can be treated as an object.
 * Primarily this is for handling mutable return values. 
 */

public class BooleanObject {
	
	/**
	 * Stays false until set is called.
	 */
	boolean value = false;
	
	/** Set the value. */
	public void set(boolean newValue) {
		value = newValue;
	}
	
	/** Get the value. */
	public boolean get() {
		return value;
	}
	
}
