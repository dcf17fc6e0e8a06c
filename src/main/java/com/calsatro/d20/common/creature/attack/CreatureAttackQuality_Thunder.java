/*
 * Damage quality named "Thunder", with a capital T, through declareName.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Thunder extends CreatureAttackQuality
{
	public static final String NAME = "Thunder";
	
	@Override
	public String declareName() { return NAME; }
}
