/*
 * Shows a single toggle button that switches whether the judge's dice rolls are shown to players.
 * The button's selected state is the inverse of the preference: selected means rolls are hidden.
 * Clicking it, or pressing the registered hotkey, stores the new value in the DM preferences,
 * posts a system message, saves the preferences and then re-syncs the button from the DM.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class ToggleRollVisibilityArea extends JComponent {

	private final DM _dm;
	
	private final JToggleButton _toggleRollVisibility;

	public ToggleRollVisibilityArea(DM dm){
		_dm = dm;
		_toggleRollVisibility = LAF.ToggleButton.png("showRoll", new ToggleRollVisibilityAction());
		_dm.registerKeyTrigger(JudgeHotKeys.Map.TOGGLE_SHOW_ROLLS, _toggleRollVisibility);
		updateToggleRollVisibilityIcons();
		
		setLayout(new BorderLayout());
		add(_toggleRollVisibility, BorderLayout.CENTER);
	}

	public void updateToggleRollVisibilityIcons(){
		// Selected means hidden, so the selection is the negation of showRolls(). The constructor
		// calls this for the initial state, and each toggle calls it again.
		_toggleRollVisibility.setSelected(!_dm.showRolls());
	}
	
	private class ToggleRollVisibilityAction extends AbstractAction{
		private ToggleRollVisibilityAction(){
			putValue(SHORT_DESCRIPTION, "Toggles the whether the Judge's dice roll results are shown to Players "+LAF.getAccText(JudgeHotKeys.Map.TOGGLE_SHOW_ROLLS));
		}

		public void actionPerformed(ActionEvent ae) {
			// The action reads the button's current selection and inverts it, because a selected
			// button stands for hidden rolls.
			boolean showRolls = !_toggleRollVisibility.isSelected();
			_dm.accessPreferences().assignBoolean("showRolls",showRolls);
			
			StringBuilder msg = new StringBuilder("The Judge's dice rolls are now ");
			if (showRolls){
				msg.append("public and will be shown");
			} else {
				msg.append("private and will be hidden.");
			}
			
			_dm.displaySystemMessage(msg.toString());
			_dm.savePreferences();
			
			// Re-derives the selection from _dm.showRolls() after the preference has been stored
			// and saved.
			updateToggleRollVisibilityIcons();
		}
	}
	
}
