package com.lorbenix.jadvanced.panel;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A see-through panel: it paints no background of its own, so the parent shows through.
 */
public class ClearPanel extends JPanel {

	public ClearPanel() {
		this(new BorderLayout());
	}

	public ClearPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}
}
