/*
 * Death rule whose dying range scales with the creature's maximum HP. Below zero a creature is
 * Dying (Disabled with Diehard) until HP falls to the given percentage of max HP below zero, then
 * it is Dead. Zero HP is always Disabled.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20TextFieldWithOK;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class DeathCondition_PercMax
extends DeathConditionRule
{
	public static final String NAME = "%Max";

	private int _perc = 50;

	public int getPerc()
	{
		return _perc;
	}

	public void setPerc(int perc)
	{
		// Keeps the percentage within 1..100.
		if(perc<1)
			_perc=1;
		else
			if(perc>100)
				_perc=100;
			else
				_perc=perc;
	}

	@Override
	public DeathCondition resolve(AbstractApp<?> app, int hp, CreatureTemplate ctr)
	{
		if(hp>0)
			return DeathCondition.Alive;

		if(hp==0)
			return DeathCondition.Disabled;

		short hpMax = ctr.getHPMax();
		// The cast truncates toward zero. Max HP 25 at 50% gives -12.5, so the threshold is -12,
		// hp -11 is Dying and hp -12 is Dead.
		int threshold = (int)(-hpMax * (_perc/100f) );
		if(hp>threshold)
			return ctr.getFeats().hasFeat_Diehard()?DeathCondition.Disabled:DeathCondition.Dying;

		return DeathCondition.Dead;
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
				String input = text.getText();
				try {
					int parsed = Integer.parseInt(input);

					// Out-of-range input is thrown so the catch beeps, shows the error and
					// restores the field.
					if(parsed<1 || parsed>100)
						throw new RuntimeException();

					_perc = parsed;
					notifyListener();
				}
				catch(Exception e) {
					D20Sound.beep();
					D20LF.Dlg.showError(text, "Value must be >= 1 and <= 100");
					text.setText(Integer.toString(_perc));
				}
			}
		}
		// Unlike the fixed rule, the editor is only the field wrapped by D20TextFieldWithOK, with
		// no surrounding area or label.
		return new D20TextFieldWithOK(text, new OKAction());
	}
}
