package com.calsatro.d20.common.game;

import com.calsatro.d20.common.init.GenericInitModel;

/**
 * Supplies a creature from the game on demand, so holders need not keep the creature itself.
 */
public interface Provider_AbstractCreatureInPlay
{
	AbstractCreatureInPlay provideCreature(GenericInitModel game);
}
