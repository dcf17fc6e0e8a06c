/*
 * Edits which ability an attack uses for to-hit and which for damage. The ability names and the
 * NONE code are read by field name through Rules when the view is built. Each combo lists the none
 * label at index 0, followed by the names, so a combo index is the ability code plus one, and
 * commit reverses that mapping.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.attack.CreatureAttack;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class CreatureAttackEditorGump_Type extends CreatureAttackEditorGump {
	private JComboBox _comboAbilToHit;

	private JComboBox _comboAbilToDmg;

	/**
	 * Static and reassigned by every buildContent, so all instances share the values loaded last.
	 * commitCombo relies on NONE having been loaded there first.
	 */
	private static String[] NAMES;

	private static byte NONE;

	@Override
	protected JComponent buildContent() {
		byte abilToHit = _attack.getAbilityToHit();
		byte abilToDamage = _attack.getAbilityToDamage();
		// Label used if looking up NONE's name through Rules fails.
		String none = "None";
		try {
			CreatureAttackEditorGump_Type.NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
			CreatureAttackEditorGump_Type.NONE = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.NONE");
			none = (String) Rules.getInstance().invokeMethod("Rules.Ability.getName",
					new Object[] { Byte.valueOf(CreatureAttackEditorGump_Type.NONE) });
		} catch (Exception e) {
			e.printStackTrace();
		}

		// For example, with six names the array holds seven: index 0 is the none label and indexes
		// 1 to 6 are abilities 0 to 5.
		String[] abilities = new String[NAMES.length + 1];
		System.arraycopy(NAMES, 0, abilities, 1, NAMES.length);
		abilities[0] = none;

		this._comboAbilToHit = D20LF.Spcl.combo(abilities);
		this._comboAbilToDmg = D20LF.Spcl.combo(abilities);

		// Ability 2 selects index 3. NONE leaves the combo's initial selection.
		if (abilToHit != NONE)
			this._comboAbilToHit.setSelectedIndex(abilToHit + 1);
		if (abilToDamage != NONE)
			this._comboAbilToDmg.setSelectedIndex(abilToDamage + 1);

		String[] texts = { "To Hit", "To Dmg" };
		JComponent[] content = { this._comboAbilToHit, this._comboAbilToDmg };
		return D20LF.Pnl.labeled(texts, content);
	}

	@Override
	protected void commit(CreatureAttack routingInfo) {
		routingInfo.setAbilityToHit(commitCombo(this._comboAbilToHit));
		routingInfo.setAbilityToDamage(commitCombo(this._comboAbilToDmg));
	}

	private byte commitCombo(JComboBox combo) {
		int selected = combo.getSelectedIndex();
		// Index 0 maps back to NONE, and index 3 maps back to ability 2.
		if (selected == 0) {
			return NONE;
		} else {
			return (byte) (selected - 1);
		}
	}
}
