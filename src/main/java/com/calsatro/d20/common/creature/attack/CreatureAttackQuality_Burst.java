/*
 * Attack quality named "burst"; it inherits multiplication on critical hits.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Burst extends CreatureAttackQuality {

	public String declareName() {
		return "burst";
	}
}
