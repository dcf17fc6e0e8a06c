package com.calsatro.lf.gump;

import java.awt.FlowLayout;

import javax.swing.JComponent;

/**
 * The row of tabs of a grouped gump frame, left to right.
 */
class GumpTabArea extends JComponent {

	GumpTabArea() {
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	}
}
