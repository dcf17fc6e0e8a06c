package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * One outlined row of a user's details, laid out west (title) to east.
 */
abstract class AbstractDetailArea extends JComponent {
	private static final long serialVersionUID = 1L;

	AbstractDetailArea() {
		setLayout(new BorderLayout(4, 0));
		setBorder(javax.swing.BorderFactory.createCompoundBorder(D20LF.Brdr.outline(), D20LF.Brdr.padded(2, 4, 2, 4)));
	}
}
