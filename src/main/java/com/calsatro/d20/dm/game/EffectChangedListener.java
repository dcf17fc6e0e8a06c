package com.calsatro.d20.dm.game;

/**
 * Hears when an effect in play runs out.
 */
public interface EffectChangedListener {
	void recognizeEffectElapsed(EffectInPlay effect);
}
