/*
 * Edits the attack's hand style (one-hand, two-hand or off-hand), shown under the label
 * MULTIPLIER. The combo holds the shared STYLES instances. Loading selects the first one equal to
 * the attack's style, and commit stores the selected instance itself.
 */
package com.calsatro.d20.common.creature.view.attack.editor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_1Hand;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_2Hand;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_OffHand;
import com.calsatro.d20.common.lf.D20PanelFactory;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class CreatureAttackEditorGump_Multiplier extends CreatureAttackEditorGump {

	/**
	 * Shared by every editor instance, so any committed style is one of these three objects.
	 */
	private static final CreatureAttackStyle[] STYLES = new CreatureAttackStyle[] { new CreatureAttackStyle_1Hand(),
			new CreatureAttackStyle_2Hand(), new CreatureAttackStyle_OffHand() };

	private JComboBox _comboChoices;

	@Override
	protected JComponent buildContent() {
		this._comboChoices = D20LF.Spcl.combo(STYLES);

		CreatureAttackStyle style = _attack.getStyle();
		// Matching uses equals, not identity. If nothing matches, the combo keeps its initial
		// selection.
		for (int iS = 0; iS < STYLES.length; iS++) {
			if (style.equals(STYLES[iS])) {
				_comboChoices.setSelectedIndex(iS);
				break;
			}
		}

		return D20PanelFactory.labeledBeneath(this._comboChoices, "MULTIPLIER");
	}

	@Override
	protected void commit(CreatureAttack routingInfo) {
		// The object stored on the attack is the element taken from STYLES.
		routingInfo.setStyle((CreatureAttackStyle) _comboChoices.getSelectedItem());
	}

}
