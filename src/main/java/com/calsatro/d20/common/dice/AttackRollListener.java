package com.calsatro.d20.common.dice;

import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;

/**
 * A SAM interface for dealing with attack rolls.
 */
public interface AttackRollListener
{
	/** When an attack is declared and the client recognizes it as such */
	public void recognizeAttack(DeclaredCreatureAttack attack);
}
