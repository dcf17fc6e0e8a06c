/*
 * Puts content in a transparent panel with a titled border; the content fills the centre and the
 * parent's background shows through.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The content in a titled frame.
 */
public class D20TitledArea extends JPanel {
	public D20TitledArea(String title, JComponent content) {
		super(new BorderLayout());
		setOpaque(false);
		setBorder(D20LF.Brdr.titled(title));
		add(content, BorderLayout.CENTER);
	}
}
