/*
 * Shows a scrolling list of a creature's special abilities: one row per ability, or a placeholder
 * label when there are none. mimicCreature stores a deep copy of the given abilities and rebuilds
 * the rows. assignControl installs the controller and also rebuilds the rows, so either call may
 * come first. Rows hold the SpecialAbility objects of that copy, and their buttons pass those
 * objects to the controller. Without a controller, rows show only names.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Lists a creature's special abilities with their uses left, each with Use and, where the
 * controller allows editing, Edit and Delete buttons. The view shows a copy of the abilities it
 * was given; resolveAbilities hands that copy back.
 */
public class SpecialAbilitiesView extends JComponent {

	/**
	 * What the buttons of a row do.
	 */
	public interface SpecialAbilitiesController {
		void deleteSpecialAbility(AbstractApp app, SpecialAbility ability);

		void useSpecialAbility(AbstractApp app, SpecialAbility ability);

		void editSpecialAbility(AbstractApp app, SpecialAbility ability);

		boolean isSpecialAbilityEditable();
	}

	private final AbstractApp _app;
	private final JComponent _areaRows;
	private SpecialAbilitiesController _control;
	/**
	 * Starts empty so populate and resolveAbilities work before mimicCreature is called.
	 */
	private CreatureTemplate_Abilities _abilities;

	public SpecialAbilitiesView(AbstractApp app) {
		_app = app;
		_abilities = new CreatureTemplate_Abilities();
		_areaRows = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

		setLayout(new BorderLayout());
		add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(_areaRows)), BorderLayout.CENTER);
	}

	public void assignControl(SpecialAbilitiesController control) {
		_control = control;
		populate();
	}

	@SuppressWarnings("deprecation")
	public void mimicCreature(CreatureTemplate_Abilities abilities) {
		// Deep copy by serialization, so later edits to the caller's object do not show here.
		// resolveAbilities returns this copy, not the argument.
		_abilities = (CreatureTemplate_Abilities) ObjectLibrary.deepCloneUsingSerialization(abilities);
		populate();
	}

	public CreatureTemplate_Abilities resolveAbilities() {
		return _abilities;
	}

	@SuppressWarnings("deprecation")
	private void populate() {
		// Rows are rebuilt from scratch each time, so the buttons refer to the abilities of the
		// current copy.
		_areaRows.removeAll();

		ArrayList<SpecialAbility> abilities = _abilities.getAbilities();
		if (null == abilities || abilities.isEmpty()) {
			_areaRows.add(D20LF.L.labelCommon("No Special Abilities"));
		} else {
			for (SpecialAbility ability : abilities)
				_areaRows.add(new AbilityRow(ability));
		}

		// Revalidated and repainted because rows are swapped while the panel may already be
		// visible.
		_areaRows.validate();
		_areaRows.repaint();
	}

	private class AbilityRow extends JComponent {
		private AbilityRow(final SpecialAbility ability) {
			JLabel labelName = D20LF.L.labelCommon(ability.toString(), SwingConstants.LEFT, 16);
			// The full description is built only when tooltips are turned on.
			if (_app.showTooltips())
				labelName.setToolTipText(ability.toFullDescription(_app));

			JComponent buttons = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
			if (null != _control) {
				AbstractAction use = new AbstractAction("Use") {
					@Override
					public void actionPerformed(ActionEvent ae) {
						_control.useSpecialAbility(_app, ability);
					}
				};
				// Use stays visible but is disabled once the ability has no use left.
				use.setEnabled(ability.hasUseLeft());
				buttons.add(LAF.Button.common(use));

				// Edit and Delete appear only when the controller allows editing; Use is offered
				// whenever a controller is set.
				if (_control.isSpecialAbilityEditable()) {
					buttons.add(LAF.Button.common(new AbstractAction("Edit") {
						@Override
						public void actionPerformed(ActionEvent ae) {
							_control.editSpecialAbility(_app, ability);
						}
					}));
					buttons.add(LAF.Button.common(new AbstractAction("Delete") {
						@Override
						public void actionPerformed(ActionEvent ae) {
							_control.deleteSpecialAbility(_app, ability);
						}
					}));
				}
			}

			setLayout(new BorderLayout(4, 0));
			add(labelName, BorderLayout.CENTER);
			add(buttons, BorderLayout.EAST);
		}
	}
}
