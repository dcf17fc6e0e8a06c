/*
 * Lets the user pick which defense an attack targets, from a combo filled with the app's defense
 * choices. The stored defense byte serves directly as the combo index, both when loading and when
 * committing, so the order of the choices must match the byte values.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.logging.LoggingManager;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class CreatureAttackEditorGump_Defense extends CreatureAttackEditorGump {

	private AbstractApp _app;

	private JComboBox _comboChoices;

	public CreatureAttackEditorGump_Defense(AbstractApp app) {
		super();
		this._app = app;
	}

	@Override
	protected JComponent buildContent() {
		this._comboChoices = D20LF.Spcl.combo(AttackOptionsMemory.buildDefenseChoices(_app));

		try {
			byte defense = _attack.getDefense();
			// A byte beyond the list leaves the initial selection, e.g. defense 5 with 4 choices.
			// Other failures, such as an index the combo rejects, are logged as a warning, and the
			// editor still opens.
			if (defense < _comboChoices.getItemCount())
				_comboChoices.setSelectedIndex(defense);
		} catch (Exception e) {
			LoggingManager.warn(CreatureAttackEditorGump_Defense.class, "Failed to assign defense", e);
		}

		return D20PanelFactory.labeledBeneath(this._comboChoices, "Vs Defense");
	}

	@Override
	protected void commit(CreatureAttack routingInfo) {
		// Writes the selected index back as the defense byte.
		routingInfo.setDefense((byte) _comboChoices.getSelectedIndex());
	}

}
