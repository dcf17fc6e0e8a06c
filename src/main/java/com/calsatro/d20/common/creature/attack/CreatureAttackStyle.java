/*
 * Base for attack styles, each supplying a name, damage multiplier and power-attack damage;
 * equality and hashing go by concrete class alone.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.io.Serializable;

public abstract class CreatureAttackStyle implements Serializable  {
	public abstract String declareName();

	public abstract float declareDamageMultiplier();

	public abstract int resolvePowerAttackDamage(final AbstractApp app, final CreatureTemplate ctr,
			final int powerAttack);

	protected static final int resolvePathfinderPowerAttackDamage(final int bab, final int multiple) {
		if(bab==0) return 0;
		// Damage grows one step per 4 BAB, e.g. bab 9 gives (9/4+1)*multiple = 3*multiple.
		return (bab / 4 + 1) * multiple;
	}

	@Override
	public final String toString() {
		return declareName();
	}
	
	@Override
	public boolean equals(Object o) {
		// Any two instances of one subclass are equal.
		return o != null && this.getClass().equals(o.getClass());
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
