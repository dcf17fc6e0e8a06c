/*
 * Damage quality whose name, given by declareName, is "poison".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Poison extends CreatureAttackQuality 
{
	public static final String NAME = "poison";
	
	@Override
	public String declareName()
	{ return NAME; }
}
