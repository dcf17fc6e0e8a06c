/*
 * Shows a creature's base attack bonus with a checkbox that switches between a manual override and
 * the value worked out from its classes. Ticking or unticking the box commits the current state to
 * the creature and then refreshes from it, so the template decides what is shown. Typed changes
 * have no document listener and reach the template only when commit is called.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class Content_OverrideBAB extends AbstractCreatureContent {
	private final AbstractApp _app;

	private final JTextField _textOverride;
	private final JCheckBox _checkOverride;

	public Content_OverrideBAB(AbstractApp app, CreatureTemplate template, boolean editable) {
		super(template, editable);
		this._app = app;

		this._checkOverride = D20LF.Bttn.check(new TogglePadlockAction());
		this._checkOverride.setEnabled(editable);

		this._textOverride = D20LF.T.fieldAnyInt("0", 14);
		this._textOverride.setColumns(2);
		this._textOverride.setToolTipText("Base Attack Bonus");
		this._textOverride.setEditable(editable);

		final JComponent area = new Content_OverridePanel("BAB", this._checkOverride, this._textOverride);

		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);

		refresh();
	}

	private class TogglePadlockAction extends AbstractAction {
		private TogglePadlockAction() {
			putValue(Action.SHORT_DESCRIPTION, "Toggles BAB override");
		}

		/**
		 * Committing before refresh makes the shown number the starting override: if the classes
		 * give BAB 5 and the box is ticked, commit parses "5" and stores 5 as the override.
		 */
		public void actionPerformed(ActionEvent e) {
			final CreatureTemplate template = accessCreature();

			commit(template);
			refresh();
		}
	}

	/**
	 * When the box is ticked but the text does not parse, the method returns without changing the
	 * template, so any earlier override stays in place.
	 */
	public void commit(CreatureTemplate template) {
		if (this._checkOverride.isSelected())
			try {
				template.setOverrideBAB(new Integer(this._textOverride.getText().trim()));
			} catch (NumberFormatException e) {
				return;
			}
		else
			template.setOverrideBAB(null);
	}

	public void refresh() {
		final CreatureTemplate template = accessCreature();

		final boolean override = template.hasOverrideBAB();

		this._checkOverride.setSelected(override);
		// Editability follows the override only when the checkbox is enabled, so a read-only panel
		// stays read-only whatever the stored state.
		if (this._checkOverride.isEnabled())
			this._textOverride.setEditable(override);
		if (override) {
			this._textOverride.setText(template.getOverrideBAB().toString());
		}
		else {
			// With no override, the field shows the BAB computed from the creature's classes
			// through the app.
			final int BAB = template.getClasses().resolveBAB(this._app, template);
			this._textOverride.setText(Integer.toString(BAB));
		}
	}
}
