package com.calsatro.d20.common.rules;

/**
 * Slot indexes of a creature's AC array.
 */
public interface Constants_ArmorClass {
	public static final byte NATURAL = 0;
	public static final byte ARMOR = 1;
	public static final byte SHIELD = 2;
	public static final byte DEFLECTION = 3;
	public static final byte UNNAMED = 4;
	public static final byte DODGE = 5;
}
