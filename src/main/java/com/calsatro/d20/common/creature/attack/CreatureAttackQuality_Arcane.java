/*
 * Damage quality whose name, given by declareName, is "arcane".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Arcane extends CreatureAttackQuality
{
	public static final String NAME = "arcane";

	@Override
	public String declareName()
	{
		return NAME;
	}
}
