/*
 * Damage quality whose name, given by declareName, is "necrotic".
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Necrotic extends CreatureAttackQuality
{
	public static final String NAME = "necrotic";

	@Override
	public String declareName()
	{ return NAME; }
}
