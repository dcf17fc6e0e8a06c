/*
 * Lays out an override row from left to right: checkbox, label, spacing, then the value field,
 * with glue after them and the row placed on the west side of the panel.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class Content_OverridePanel extends JComponent {
	public Content_OverridePanel(String name, JComponent checkbox, JComponent textfield) {
		setLayout(new BorderLayout());
		final JLabel label = D20LF.L.labelCommon(name);

		final JComponent area = Box.createHorizontalBox();
		area.add(checkbox);
		area.add(label);

		// The equals check is case-sensitive, so only the exact name "INIT" gets the extra 4
		// pixels before the common 5-pixel gap.
		if (name.equals("INIT")) {
			area.add(Box.createHorizontalStrut(4));
		}

		area.add(Box.createHorizontalStrut(5));
		area.add(textfield);
		area.add(Box.createHorizontalGlue());
		add(area, BorderLayout.WEST);
	}
}
