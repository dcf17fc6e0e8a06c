/*
 * Damage quality whose name, given by declareName, is "sonic".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Sonic extends CreatureAttackQuality
{

	public static final String NAME = "sonic";

	@Override
	public String declareName()
	{
		return NAME;
	}
}
