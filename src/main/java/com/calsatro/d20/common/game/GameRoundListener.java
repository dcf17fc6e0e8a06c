package com.calsatro.d20.common.game;

/**
 * Told each time the game advances by a round.
 */
public interface GameRoundListener
{
	void gameRoundAdvanced();
}
