package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.CreatureAttack;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Sets whether an attack cascades, that is whether it repeats at lower bonuses as the creature's
 * base attack bonus allows further attacks.
 */
public class CreatureAttackEditorGump_Cascade extends CreatureAttackEditorGump {
	private JCheckBox _checkCascade;

	@Override
	protected JComponent buildContent() {
		this._checkCascade = D20LF.Bttn.check("Cascades");
		this._checkCascade.setSelected(_attack.isAttackCascading());
		return this._checkCascade;
	}

	@Override
	protected void commit(CreatureAttack attackOut) {
		attackOut.setAttackCascading(this._checkCascade.isSelected());
	}
}
