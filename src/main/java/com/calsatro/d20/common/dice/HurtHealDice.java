/*
 * Wraps a Dice with a flag that starts as hurt; roll() returns the dice total negated while
 * hurting and unchanged while healing.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;

public final class HurtHealDice implements Serializable {
	private Dice _dice;

	private boolean _isToHurt;

	public HurtHealDice(Dice dice) {
		_dice = dice;

		setToHurt();
	}

	public void setToHurt() {
		_isToHurt = true;
	}

	public void setToHeal() {
		_isToHurt = false;
	}

	public int sign() {
		return _isToHurt ? -1 : 1;
	}

	public Dice accessDice() {
		return _dice;
	}

	public int roll() {
		return _dice.simpleRoll() * sign();
	}
}
