package com.calsatro.d20.dm.game;

/**
 * Readied: waits with a prepared action until released. Lasts until released.
 */
public class CreatureEffect_Ready extends EffectInPlay {

	public CreatureEffect_Ready(CreatureInPlay creature) {
		super("Ready", Integer.MAX_VALUE);
	}
}
