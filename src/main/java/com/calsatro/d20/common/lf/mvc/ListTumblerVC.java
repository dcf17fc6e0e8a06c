/*
 * Holds a copied list of values and an index into it, shows the current value in a label, and
 * moves the index when the tumbler reports a step. Each step that changes the index updates the
 * label and notifies change listeners. The label exists only after buildContent_Initial, so update
 * does nothing before then.
 */
package com.calsatro.d20.common.lf.mvc;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20Tumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Steps through a list of values with a tumbler, showing the current one; listeners hear of each
 * step.
 */
public class ListTumblerVC extends D20AbstractMVC implements D20TumblerListener {
	private final List<?> _values;
	private int _index;
	private JLabel _label;

	public ListTumblerVC(List<?> values) {
		// A copy, so later changes to the caller's list do not shift the index.
		_values = new ArrayList<Object>(values);
		_index = 0;
	}

	public Object accessCurrent() {
		return _values.isEmpty() ? null : _values.get(_index);
	}

	public void assignCurrentToEnd() {
		// On an empty list this gives index 0, and accessCurrent then returns null.
		_index = Math.max(0, _values.size() - 1);
		update();
	}

	@Override
	public void recognizeTumblerDelta(int delta) {
		// Clamped to the list's ends. For example, with 5 values, index 3 and delta +4, next
		// becomes min(4, 7) = 4. On an empty list next is 0, equal to the index, so nothing fires.
		int next = Math.max(0, Math.min(_values.size() - 1, _index + delta));
		if (next != _index) {
			_index = next;
			update();
			// Listeners are notified only for tumbler steps, not for assignCurrentToEnd.
			notifyChangeListeners();
		}
	}

	private void update() {
		if (null != _label)
			_label.setText(String.valueOf(accessCurrent()));
	}

	@Override
	protected JComponent buildContent_Initial() {
		_label = D20LF.L.labelCommon("", SwingConstants.CENTER, 14);
		update();
		JPanel area = new JPanel(new BorderLayout(2, 0));
		area.setOpaque(false);
		area.add(_label, BorderLayout.CENTER);
		area.add(new D20Tumbler(1, this), BorderLayout.EAST);
		return area;
	}
}
