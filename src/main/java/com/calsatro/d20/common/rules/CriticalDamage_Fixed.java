/*
 * Adds a flat configured amount for each critical step and ignores both the dice and the damage
 * already rolled. The amount lives in _value. resolveCriticalDamage reads it. setValue or the
 * editor's OK action writes it, and the action also notifies the listener held by the base class.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.lf.D20TextFieldWithOK;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A critical hit adds a fixed amount of damage for every step of the multiplier beyond 1 (once
 * for a multiplier of 1), whatever the dice.
 */
@SuppressWarnings("serial")
public class CriticalDamage_Fixed
extends CriticalDamageRule
{
	public static final String NAME = "+Value";

	private int _value = 5;

	public int getValue()
	{
		return _value;
	}

	/**
	 * Negative values are clamped to 0.
	 */
	public void setValue(int value)
	{
		_value = Math.max(0, value);
	}

	@Override
	public int resolveCriticalDamage(Dice dice, int critMultiplier, int naturalDamage, StringBuffer msg)
	{
		// Multipliers of 0 or 1 still give one step. With _value 5, x3 gives two steps, adds 10
		// and appends " + 5 + 5".
		int steps = Math.max(1, critMultiplier - 1);
		int extra = 0;
		for(int i = 0; i < steps; i++)
			extra += append(msg, _value);
		return extra;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	protected JComponent buildContent()
	{
		// The field starts at _value as it was at the first peekContent call, since the base class
		// caches the built component.
		final JTextField text = D20LF.T.fieldNonNegInt(Integer.toString(_value), 14);
		text.setToolTipText("Set any value >= 0");
		JComponent area = LAF.Area.clear();
		area.add(LAF.Label.common("+"),BorderLayout.WEST);
		class OKAction extends AbstractAction
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				try {
					int parsed = Integer.parseInt(text.getText());
					// Negative input is rejected here rather than clamped as in setValue. Negative
					// input and any text that parseInt refuses, including numbers beyond int
					// range, leave _value unchanged and reset the field.
					if(parsed<0)
						throw new NumberFormatException();

					_value = parsed;
					notifyListener();
				}
				catch(NumberFormatException e) {
					D20Sound.beep();
					D20LF.Dlg.showError(text, "Value must be >= 0");
					text.setText(Integer.toString(_value));
				}
			}
		}
		area.add(new D20TextFieldWithOK(text, new OKAction()),BorderLayout.CENTER);
		return area;
	}
}
