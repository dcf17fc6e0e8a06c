package com.calsatro.d20.common.game;

/**
 * Told when creatures join or leave the game, when the initiative order changes and when the game
 * enters or leaves initiative.
 */
public interface GameModelListener
{
	void populationChanged(AbstractGameModel model);

	void activesChanged(AbstractGameModel model);

	void initModeChanged(AbstractGameModel model);
}
