/*
 * Death rule with a fixed negative threshold. At zero HP a creature is Disabled, and below zero it
 * is Dying (Disabled with Diehard) until HP reaches minus the value, then Dead. The editor field
 * writes the value and notifies the rule's listener.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20TextFieldWithOK;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class DeathCondition_Fixed
extends DeathConditionRule
{
	public static final String NAME = "-Value";

	private int _value = 10;

	public int getValue()
	{
		return _value;
	}

	public void setValue(int value)
	{
		// Negative inputs clamp to 0.
		if(value<0)
			_value=0;
		else
			_value=value;
	}

	@Override
	public DeathCondition resolve(AbstractApp<?> app, int hp, CreatureTemplate ctr)
	{
		if(hp>0)
			return DeathCondition.Alive;

		// With a value of 0 there is no dying range, so zero HP is already Dead.
		if(hp==0)
			return _value!=0?DeathCondition.Disabled:DeathCondition.Dead;

		// With value 10, hp -9 passes -9 > -10 and is Dying, while hp -10 fails and is Dead.
		if(hp>-_value)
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
		final JTextField text = D20LF.T.fieldNonNegInt(Integer.toString(_value), 14);
		text.setToolTipText("Set any value >= 0");
		JComponent area = LAF.Area.clear();
		area.add(LAF.Label.common("-"),BorderLayout.WEST);
		class OKAction extends AbstractAction
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				String input = text.getText();
				try {
					int parsed = Integer.parseInt(input);

					// A negative entry is thrown so the catch handles it the same way as
					// non-numeric text.
					if(parsed<0)
						throw new RuntimeException();

					_value = parsed;
					notifyListener();
				}
				catch(Exception e) {
					D20Sound.beep();
					D20LF.Dlg.showError(text, "Value must be >= 0");
					// Restores the last accepted value, so after an error the field shows the
					// value still in force.
					text.setText(Integer.toString(_value));
				}
			}
		}
		area.add(new D20TextFieldWithOK(text, new OKAction()),BorderLayout.CENTER);
		return area;
	}
}
