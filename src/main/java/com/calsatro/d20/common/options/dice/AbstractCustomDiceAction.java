package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.common.dice.CustomDice;

import javax.swing.AbstractAction;

/**
 * An action bound to one die of the dice bag. The button shows the die as an icon, so the name is
 * given as the tooltip only.
 */
@SuppressWarnings("serial")
public abstract class AbstractCustomDiceAction extends AbstractAction {

	private final CustomDice _dice;

	protected AbstractCustomDiceAction(CustomDice dice) {
		_dice = dice;
		putValue(SHORT_DESCRIPTION, dice.accessName());
	}

	public CustomDice getDice() {
		return _dice;
	}
}
