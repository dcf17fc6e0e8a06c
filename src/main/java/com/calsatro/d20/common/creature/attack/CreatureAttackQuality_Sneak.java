/*
 * Defines the sneak attack quality, whose damage is left out of critical-hit multiplication.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Sneak
		extends CreatureAttackQuality {
	@Override
	public String declareName() {
		return "sneak attack";
	}
	
	@Override
	public boolean multipliesOnCrit() {
		return false;
	}
}
