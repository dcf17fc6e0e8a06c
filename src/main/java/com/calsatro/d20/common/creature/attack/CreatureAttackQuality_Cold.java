/*
 * Damage quality whose name, given by declareName, is "cold".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Cold extends CreatureAttackQuality 
{
	public static final String NAME = "cold";
	
	@Override
	public String declareName()
	{ return NAME; }
}
