package com.calsatro.d20.common;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The game time shown at the bottom centre of the main view, on a dark translucent plate. The DM
 * refreshes it from its Time; the player from the time sent with the game.
 */
public final class GameTimeView extends JLabel {

	private static final Color PLATE = new Color(0, 0, 0, 150);
	private static final int ARC = 10;

	public GameTimeView() {
		super(" ", SwingConstants.CENTER);
		setOpaque(false);
		setForeground(Color.WHITE);
		setFont(D20LF.F.common(Font.BOLD, 14f));
		setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
	}

	/**
	 * Shows the formatted time; the main view lays the plate out again at its new size.
	 */
	public void refresh(final String time) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> refresh(time));
			return;
		}
		setText(null == time || time.isEmpty() ? " " : time);
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(PLATE);
			g2.fillRoundRect(0, 0, getWidth(), getHeight() + ARC, ARC, ARC);
		} finally {
			g2.dispose();
		}
		super.paintComponent(g);
	}
}
