package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.lf.D20TextFieldWithOK;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A critical hit adds a percentage of the maximum damage of the dice and modifier for every step
 * of the multiplier beyond 1 (once for a multiplier of 1). At 100% a 2d6+3 hit at x2 adds 15.
 */
@SuppressWarnings("serial")
public class CriticalDamage_PercMax
extends CriticalDamageRule
{
	public static final String NAME = "%Max";

	private int _perc = 100;

	public int getPerc()
	{
		return _perc;
	}

	/**
	 * Clamped to 1..100.
	 */
	public void setPerc(int perc)
	{
		_perc = Math.max(1, Math.min(100, perc));
	}

	/**
	 * Rounded down, so 50% of 15 is 7.
	 */
	private int percentOf(int amount)
	{
		return amount * _perc / 100;
	}

	@Override
	public int resolveCriticalDamage(Dice dice, int critMultiplier, int naturalDamage, StringBuffer msg)
	{
		int steps = Math.max(1, critMultiplier - 1);
		int extra = 0;
		for(int i = 0; i < steps; i++)
			extra += append(msg, percentOf(maxDamage(dice)));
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
		final JTextField text = D20LF.T.fieldNonNegInt(Integer.toString(_perc), 14);
		text.setToolTipText("Set any value between 1 and 100 (inclusive)");
		class OKAction extends AbstractAction
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				try {
					int parsed = Integer.parseInt(text.getText());
					if(parsed<1 || parsed>100)
						throw new NumberFormatException();

					_perc = parsed;
					notifyListener();
				}
				catch(NumberFormatException e) {
					D20Sound.beep();
					D20LF.Dlg.showError(text, "Value must be >= 1 and <= 100");
					text.setText(Integer.toString(_perc));
				}
			}
		}
		return new D20TextFieldWithOK(text, new OKAction());
	}
}
