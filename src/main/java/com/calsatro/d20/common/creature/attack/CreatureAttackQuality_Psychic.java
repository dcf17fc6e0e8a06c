/*
 * Damage quality whose name, given by declareName, is "psychic".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Psychic extends CreatureAttackQuality
{
	public static final String NAME = "psychic";

	@Override
	public String declareName()
	{
		return NAME;
	}
}
