package com.calsatro.d20.common.lf;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Three parts in a row, the sides given the same width so the middle one sits in the centre.
 */
public class BalancedCenterArea extends JPanel {
	public BalancedCenterArea(JComponent west, JComponent center, JComponent east) {
		super(new BorderLayout());
		setOpaque(false);
		add(new Side(west, east), BorderLayout.WEST);
		add(center, BorderLayout.CENTER);
		add(new Side(east, west), BorderLayout.EAST);
	}

	private static class Side extends JPanel {
		private final JComponent _other;

		Side(JComponent own, JComponent other) {
			super(new BorderLayout());
			setOpaque(false);
			_other = other;
			add(own, BorderLayout.CENTER);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			d.width = Math.max(d.width, _other.getPreferredSize().width);
			return d;
		}
	}
}
