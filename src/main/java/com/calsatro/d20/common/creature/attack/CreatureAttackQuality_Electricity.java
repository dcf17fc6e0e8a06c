/*
 * Damage quality whose name, given by declareName, is "electricity".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Electricity extends CreatureAttackQuality
{
	public static final String NAME = "electricity";
	
	@Override
	public String declareName()
	{ return NAME; }
}
