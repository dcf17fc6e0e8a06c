/*
 * Shows one radio button per choice, with the choice's description on its own line beneath it, and
 * returns the picked choice once the dialog closes with OK. The dialog starts with the first
 * choice selected. Each button's action records its choice in _chosen, which choose reads after
 * showDialog returns.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserCancelledException;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks the user to pick one of several choices, each with a description.
 */
public class MultipleChoiceDialog extends D20OKCancelReadyPanel {
	public static class Choice {
		private final String _label;
		private final String _description;

		public Choice(String label, String description) {
			_label = label;
			_description = description;
		}

		@Override
		public String toString() {
			return _label;
		}
	}

	/**
	 * Set by the radio actions and read by choose; it starts as the first choice, or stays null
	 * when there are none.
	 */
	private Choice _chosen;

	private MultipleChoiceDialog(Choice[] choices) {
		JPanel area = LAF.Area.clear(new GridLayout(0, 1, 0, 4));
		ButtonGroup group = new ButtonGroup();
		for (final Choice choice : choices) {
			// The action, not the button group, keeps _chosen in step with what the user clicked.
			JRadioButton radio = LAF.Radio.dialog(new AbstractAction(choice._label) {
				@Override
				public void actionPerformed(ActionEvent ae) {
					_chosen = choice;
				}
			});
			radio.setToolTipText(choice._description);
			group.add(radio);
			area.add(radio);
			// The leading spaces indent the description under its radio button in the
			// single-column grid.
			area.add(D20LF.L.labelCommon_Left("      " + choice._description));
			// Only the first pass finds _chosen null, so the first choice is preselected and OK
			// without a click returns it; an empty array leaves nothing selected and choose
			// returns null.
			if (null == _chosen) {
				radio.setSelected(true);
				_chosen = choice;
			}
		}
		add(area);
		setBorder(D20LF.Brdr.padded(6));
	}

	@Override
	public String getTitle() {
		return "Choose";
	}

	/**
	 * The choice the user picked; cancel throws.
	 */
	public static Choice choose(Component anchor, Choice[] choices) throws UserCancelledException {
		MultipleChoiceDialog dlg = new MultipleChoiceDialog(choices);
		dlg.showDialog(anchor);
		if (dlg.isCancelled())
			throw new UserCancelledException("No choice made");
		return dlg._chosen;
	}
}
