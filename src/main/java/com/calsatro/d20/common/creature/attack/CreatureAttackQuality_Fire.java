/*
 * Damage quality whose name, given by declareName, is "fire".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Fire extends CreatureAttackQuality
{
	public static final String NAME = "fire";
	
	@Override
	public String declareName()
	{ return NAME; }
}
