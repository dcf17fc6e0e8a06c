/*
 * Damage quality whose name, given by declareName, is "radiant".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Radiant extends CreatureAttackQuality
{
	public static final String NAME = "radiant";

	@Override
	public String declareName()
	{
		return NAME;
	}
}
