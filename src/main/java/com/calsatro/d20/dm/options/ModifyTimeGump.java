/*
 * Collects a signed count per time unit, shows one preview of the total change, and applies the
 * counts to the game time only on commit. Each plus or minus button is a StepAction that edits one
 * entry of _counts, rewrites that unit's count label and recomputes the preview. Nothing touches
 * the game time before commit.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.Time;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Popup over the game time: the judge steps rounds, minutes, hours and days forward or back, sees
 * the resulting change, and OK applies it to the game time.
 */
public class ModifyTimeGump extends D20PopupGump {
	/**
	 * PERIODS and NAMES are parallel, and _counts and _labelCounts are sized from PERIODS, so one
	 * index picks a unit, its name, its count and its label.
	 */
	private static final long[] PERIODS = { Time.ROUND, Time.MINUTE, Time.HOUR, Time.DAY };
	private static final String[] NAMES = { "Rounds", "Minutes", "Hours", "Days" };

	private final DM _dm;
	private final int[] _counts = new int[PERIODS.length];
	private final JLabel[] _labelCounts = new JLabel[PERIODS.length];
	private JLabel _labelChange;

	public ModifyTimeGump(DM dm) {
		_dm = dm;
	}

	@Override
	protected String declareTitle() {
		return "Game Time: " + _dm.accessTime().formatTime();
	}

	@Override
	protected JComponent buildContent() {
		// Four columns give one row per unit: name, minus button, count label, plus button.
		JComponent areaRows = PanelFactory.newClearPanel(new GridLayout(0, 4, 2, 2));
		for (int i = 0; i < PERIODS.length; i++) {
			_labelCounts[i] = LAF.Label.common("0", SwingConstants.CENTER);
			areaRows.add(LAF.Label.left(NAMES[i]));
			areaRows.add(LAF.Button.common(new StepAction(i, -1)));
			areaRows.add(_labelCounts[i]);
			areaRows.add(LAF.Button.common(new StepAction(i, 1)));
		}

		_labelChange = LAF.Label.common("", SwingConstants.CENTER);
		// Must run after _labelChange is created, since updateChange writes to it; with all counts
		// at zero it shows No change.
		updateChange();

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(areaRows, BorderLayout.CENTER);
		area.add(_labelChange, BorderLayout.SOUTH);
		return area;
	}

	/**
	 * Sums each count times its unit's length as a long; for example counts of 0, 3, 0, 0 give 3 *
	 * Time.MINUTE.
	 */
	private long resolveDelta() {
		long delta = 0;
		for (int i = 0; i < PERIODS.length; i++)
			delta += PERIODS[i] * _counts[i];
		return delta;
	}

	private void updateChange() {
		long delta = resolveDelta();
		String text;
		if (delta == 0)
			text = "No change";
		else
			text = (delta > 0 ? "Advance " : "Wind back ") + Time.formatRawTime(delta);
		_labelChange.setText(text);
	}

	private class StepAction extends AbstractAction {
		private final int _index;
		private final int _step;

		private StepAction(int index, int step) {
			super(step > 0 ? "+" : "-");
			_index = index;
			_step = step;
			// The tooltip drops the last letter of the unit name, so Hours gives Add one hour;
			// this relies on every name ending in a plural s.
			putValue(SHORT_DESCRIPTION, (step > 0 ? "Add one " : "Remove one ") + NAMES[index].substring(0, NAMES[index].length() - 1).toLowerCase());
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			_counts[_index] += _step;
			_labelCounts[_index].setText(Integer.toString(_counts[_index]));
			updateChange();
		}
	}

	/**
	 * Applies each unit's count separately, largest first, so fast healing and damage over time
	 * follow the time that passed.
	 */
	@Override
	protected void commit() throws UserVisibleException {
		Time time = _dm.accessTime();
		// i-- > 0 tests before it decrements, so the body sees 3, 2, 1, 0; units left at zero are
		// skipped.
		for (int i = PERIODS.length; i-- > 0;)
			if (_counts[i] != 0)
				time.addTime(PERIODS[i], _counts[i]);
	}
}
