/*
 * Damage quality whose name, given by declareName, is "acid".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Acid extends CreatureAttackQuality
{
	public static final String NAME = "acid";
	
	@Override
	public String declareName()
	{ return NAME; }
}
