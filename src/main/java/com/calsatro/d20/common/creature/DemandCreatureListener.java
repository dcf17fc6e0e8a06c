package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;

/**
 * The implementor decides whether the demanded creature is deployed; the caller does not deploy
 * it.
 */
public interface DemandCreatureListener {
	
	/** Inform a listener that another object would like to interact with one of its creatures.
	 * The Listener will decide if the creature should be deployed */
	void recognizeDemand(AbstractCreatureInPlay creature);

	/**
	 * As recognizeDemand(creature); broadcast asks that the players be shown the creature too,
	 * which a listener without players ignores.
	 */
	default void recognizeDemand(AbstractCreatureInPlay creature, boolean broadcast) {
		recognizeDemand(creature);
	}
}
