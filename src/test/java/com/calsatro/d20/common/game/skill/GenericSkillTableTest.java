/*
 * Checks that values chosen in the rank and misc combo-box editors of the skill table reach the
 * model's ranked skill for that row. The table is built and edited on the Swing event thread.
 */
package com.calsatro.d20.common.game.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The creature editor's skill table: a rank and a misc bonus picked in their editors are kept.
 */
class GenericSkillTableTest {

	@Test
	@Timeout(20)
	void rankAndMiscPickedInTheEditorsAreKept() throws Exception {
		CreatureTemplate template = new CreatureTemplate();
		template.getSkills().addSkill(new GenericSkill("Stealth", D20Rules.Ability.DEX, "Subterfuge"));
		GenericSkillTemplate[] all = { new GenericSkillTemplate("Stealth", D20Rules.Ability.DEX, "Subterfuge") };
		// A one-element array carries the edited skill out of the lambda, since a lambda may only
		// capture effectively final locals.
		GenericSkill[] kept = new GenericSkill[1];
		// invokeAndWait returns only after the table is built and both picks are made, so the
		// assertions below read the finished edits.
		SwingUtilities.invokeAndWait(() -> {
			GenericSkillTable table = new GenericSkillTable(null, all, new CreatureInPlay(template), true);
			pick(table, GenericSkillTableModel.Cols.RANK, "4");
			pick(table, GenericSkillTableModel.Cols.MISC, "-2");
			kept[0] = table.accessModel().accessRankedSkills()[0];
		});
		assertEquals(4, kept[0].getRanks());
		assertEquals(-2, kept[0].getTotalMisc());
	}

	/**
	 * The editor is opened on row 0 at the view index of the model column, because the view may
	 * order columns differently. Items are matched by their string form, so "4" and "-2" must
	 * equal how the combo lists its values. A value not in the list leaves the selection as it
	 * was.
	 */
	private static void pick(GenericSkillTable table, int column, String value) {
		table.editCellAt(0, table.convertColumnIndexToView(column));
		JComboBox<?> combo = (JComboBox<?>) table.getEditorComponent();
		// choosing an item ends the edit, as a click in the list does
		for (int i = 0; i < combo.getItemCount(); i++)
			if (value.equals(String.valueOf(combo.getItemAt(i))))
				combo.setSelectedIndex(i);
	}
}
