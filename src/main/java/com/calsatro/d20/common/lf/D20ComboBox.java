package com.calsatro.d20.common.lf;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Holds a combo box with an item chosen at the start.
 */
public class D20ComboBox extends JComponent {
	private final JComboBox _combo;

	public D20ComboBox(JComboBox combo, Object selected) {
		_combo = combo;
		if (null != selected)
			_combo.setSelectedItem(selected);
		setLayout(new BorderLayout());
		add(_combo, BorderLayout.CENTER);
	}

	public JComboBox accessComboBox() {
		return _combo;
	}
}
