package com.lorbenix.jadvanced.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Builds the plain container panels the views are assembled from, and fixes or matches the sizes
 * of components.
 */
public class PanelFactory {

	private PanelFactory() {}

	public static JPanel newClearPanel() {
		return new ClearPanel();
	}

	public static JPanel newClearPanel(LayoutManager layout) {
		return new ClearPanel(layout);
	}

	public static JPanel newColorPanel(Color color) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);
		panel.setBackground(color);
		return panel;
	}

	/**
	 * The first component keeps its preferred width on the west, the second takes the rest.
	 */
	public static JPanel newClearPairPanel(Component west, Component center) {
		JPanel panel = newClearPanel(new BorderLayout());
		panel.add(west, BorderLayout.WEST);
		panel.add(center, BorderLayout.CENTER);
		return panel;
	}

	// Hugging: the component keeps its preferred size along one edge and the panel's full size
	// along the other axis.

	public static JPanel newHuggingPanelN(Component c) {
		return hug(c, BorderLayout.NORTH);
	}

	public static JPanel newHuggingPanelS(Component c) {
		return hug(c, BorderLayout.SOUTH);
	}

	public static JPanel newHuggingPanelE(Component c) {
		return hug(c, BorderLayout.EAST);
	}

	public static JPanel newHuggingPanelW(Component c) {
		return hug(c, BorderLayout.WEST);
	}

	private static JPanel hug(Component c, String edge) {
		JPanel panel = newClearPanel(new BorderLayout());
		panel.add(c, edge);
		return panel;
	}

	// Floating: the component keeps its preferred size along one axis (no more than the panel
	// has), centred, and is stretched along the other.

	public static JPanel newFloatingPanelH(Component c) {
		return floating(c, true);
	}

	public static JPanel newFloatingPanelV(Component c) {
		return floating(c, false);
	}

	private static JPanel floating(final Component c, final boolean keepWidth) {
		JPanel panel = newClearPanel(new BorderLayout() {
			@Override
			public void layoutContainer(Container parent) {
				Insets in = parent.getInsets();
				int w = parent.getWidth() - in.left - in.right, h = parent.getHeight() - in.top - in.bottom;
				Dimension pref = c.getPreferredSize();
				int cw = keepWidth ? Math.min(pref.width, w) : w, ch = keepWidth ? h : Math.min(pref.height, h);
				c.setBounds(in.left + (w - cw) / 2, in.top + (h - ch) / 2, cw, ch);
			}
		});
		panel.add(c, BorderLayout.CENTER);
		return panel;
	}

	public static <T extends JComponent> T fixWidth(T c, int width) {
		c.setPreferredSize(new Dimension(width, c.getPreferredSize().height));
		c.setMinimumSize(new Dimension(width, c.getMinimumSize().height));
		c.setMaximumSize(new Dimension(width, c.getMaximumSize().height));
		return c;
	}

	public static <T extends JComponent> T fixHeight(T c, int height) {
		c.setPreferredSize(new Dimension(c.getPreferredSize().width, height));
		c.setMinimumSize(new Dimension(c.getMinimumSize().width, height));
		c.setMaximumSize(new Dimension(c.getMaximumSize().width, height));
		return c;
	}

	/**
	 * Widens the component to at least the given width; a wider one is left as it is.
	 */
	public static <T extends JComponent> T ensureWidth(T c, int width) {
		Dimension pref = c.getPreferredSize();
		if (pref.width < width)
			c.setPreferredSize(new Dimension(width, pref.height));
		Dimension min = c.getMinimumSize();
		if (min.width < width)
			c.setMinimumSize(new Dimension(width, min.height));
		return c;
	}

	/**
	 * Gives every component the largest preferred width and height found among them.
	 */
	public static void matchSize(JComponent... comps) {
		int w = 0, h = 0;
		for (JComponent c : comps) {
			Dimension d = c.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		Dimension size = new Dimension(w, h);
		for (JComponent c : comps) {
			c.setPreferredSize(size);
			c.setMinimumSize(size);
		}
	}

	/**
	 * Gives every component the largest preferred width found among them; heights stay.
	 */
	public static void matchWidth(JComponent... comps) {
		int w = 0;
		for (JComponent c : comps)
			w = Math.max(w, c.getPreferredSize().width);
		for (JComponent c : comps) {
			c.setPreferredSize(new Dimension(w, c.getPreferredSize().height));
			c.setMinimumSize(new Dimension(w, c.getMinimumSize().height));
		}
	}

	/**
	 * Depth-first search for the first descendant of the given class; null when there is none.
	 */
	public static Component fetchFromWithin(Container parent, Class<?> clazz) {
		for (Component child : parent.getComponents()) {
			if (clazz.isInstance(child))
				return child;
			if (child instanceof Container) {
				Component found = fetchFromWithin((Container) child, clazz);
				if (null != found)
					return found;
			}
		}
		return null;
	}
}
