package com.calsatro.d20.dm.game;

/**
 * Charging: lasts one round.
 */
public class CreatureEffect_Charge extends EffectInPlay {

	public CreatureEffect_Charge(CreatureInPlay creature) {
		super("Charge", 1);
	}
}
