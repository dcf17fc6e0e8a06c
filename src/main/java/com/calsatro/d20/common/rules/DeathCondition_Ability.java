/*
 * Decides Alive, Disabled, Dying or Dead from hit points and one ability score, CON by default. It
 * also offers a Swing combo box for picking that ability. Rules lookups are made by name; when one
 * fails, the stack trace is printed and the current value is kept.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class DeathCondition_Ability extends DeathConditionRule {
	private static final long serialVersionUID = 4336858982421641422L;
	public static final String NAME = "-Ability";
	/**
	 * The constructor replaces this 2 with the CON id from Rules when the lookup succeeds.
	 */
	private byte _ability = (byte) 2;
	
	public DeathCondition_Ability() {
		try {
			_ability = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.CON");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public byte getAbility() {
		return this._ability;
	}
	
	/**
	 * Only ids listed in Rules.Ability.IDS are accepted. Any other id is logged and reset to CON,
	 * or to 2 if that lookup fails. If the IDS lookup itself fails, the list is empty and every id
	 * is rejected.
	 */
	public void setAbility(byte ability) {
		byte[] IDS = new byte[0];
		try {
			IDS = (byte[]) Rules.getInstance().getFieldValue("Rules.Ability.IDS");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		for (byte valid : IDS) {
			if (valid == ability) {
				this._ability = ability;
				return;
			}
		}
		
		LoggingManager.severe(DeathCondition_Ability.class, "Prevented illegal ability ID: " + ability);
		this._ability = (byte) 2;
		
		try {
			_ability = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.CON");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public DeathCondition resolve(AbstractApp<?> app, int hp,
			CreatureTemplate ctr) {
		// Example with a score of 12: hp 0 is Disabled, and hp -5 is Dying, or Disabled with
		// Diehard. At hp -12 the check hp > -12 fails, so the result is Dead. A score of exactly
		// -127 or 127 is Dead whenever hp is 0 or below.
		if (hp > 0)
			return DeathCondition.Alive;
		
		final byte ability = ctr.getAbilityScore(_ability);
		if (ability == -127 || ability == 127)
			return DeathCondition.Dead;
		else if (hp == 0)
			return DeathCondition.Disabled;
		else if (hp > -ability)
			return ctr.getFeats().hasFeat_Diehard() ? DeathCondition.Disabled
					: DeathCondition.Dying;
		else
			return DeathCondition.Dead;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	protected JComponent buildContent() {
		String[] NAMES = new String[0];
		try {
			NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		
		final JComboBox combo = D20LF.Spcl.combo(NAMES);
		
		String ability = "";
		try {
			ability = (String) Rules.getInstance().invokeMethod("Rules.Ability.getName", _ability);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		combo.setSelectedItem(ability);
		
		// The combo position is stored as the ability id, so the order of Rules.Ability.NAMES
		// decides which id each entry gives.
		class SelectionAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent ae) {
				_ability = (byte) combo.getSelectedIndex();
				notifyListener();
			}
		}
		;
		combo.addActionListener(new SelectionAction());
		
		return combo;
	}
	
}
