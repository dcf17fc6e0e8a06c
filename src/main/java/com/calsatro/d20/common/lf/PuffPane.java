/*
 * Wraps a component in a non-opaque panel that paints a translucent white rounded rectangle behind
 * it, leaving a 6-pixel margin around the content.
 */
package com.calsatro.d20.common.lf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The content on a soft, rounded, light backdrop.
 */
public class PuffPane extends JPanel {
	/**
	 * White at alpha 200 of 255, so whatever lies behind shows faintly through.
	 */
	private static final Color PUFF = new Color(255, 255, 255, 200);
	private static final int ARC = 16;

	public PuffPane(JComponent content) {
		super(new BorderLayout());
		// Not opaque, so the parent's background shows in the corners outside the rounded shape.
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		add(content, BorderLayout.CENTER);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A copy of the graphics, so the antialiasing hint and colour do not carry over to g,
		// which super and the children still use.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(PUFF);
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
		g2.dispose();
		super.paintComponent(g);
	}
}
