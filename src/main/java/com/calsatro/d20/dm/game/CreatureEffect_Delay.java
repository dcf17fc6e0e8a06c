package com.calsatro.d20.dm.game;

/**
 * Delaying: waits to act later in the round. Lasts until released.
 */
public class CreatureEffect_Delay extends EffectInPlay {

	public CreatureEffect_Delay(CreatureInPlay creature) {
		super("Delay", Integer.MAX_VALUE);
	}
}
