package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.io.Serializable;

/**
 * How an attack is made (melee, ranged, thrown, finesse), which decides the ability that modifies
 * it.
 */
public interface CreatureAttackType extends Serializable {
	String declareName();

	int resolveAttackModifier(CreatureTemplate creature);
}
