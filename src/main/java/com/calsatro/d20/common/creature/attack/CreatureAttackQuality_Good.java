/*
 * Attack quality named "good"; equality and sorting use that exact name.
 */
package com.calsatro.d20.common.creature.attack;

public class CreatureAttackQuality_Good extends CreatureAttackQuality {

	public String declareName() {
		return "good";
	}
}
