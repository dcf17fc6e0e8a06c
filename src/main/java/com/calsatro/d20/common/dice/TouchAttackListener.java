package com.calsatro.d20.common.dice;

/**
 * A SAM interface for dealing with touch attacks.
 */
public interface TouchAttackListener
{
	/** When a touch attack is made and the client recognizes it as such */
	public void recognizeTouchAttack(TouchAttack touchAttack);
}
