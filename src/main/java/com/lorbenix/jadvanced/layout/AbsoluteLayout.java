package com.lorbenix.jadvanced.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * Leaves every child where it was placed (setLocation / setBounds). A child that was never given
 * a size gets its preferred size; the container prefers the size that shows all children.
 */
public class AbsoluteLayout implements LayoutManager {

	@Override
	public void addLayoutComponent(String name, Component comp) {}

	@Override
	public void removeLayoutComponent(Component comp) {}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int w = 0, h = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Rectangle r = c.getBounds();
				Dimension d = (r.width == 0 && r.height == 0) ? c.getPreferredSize() : r.getSize();
				w = Math.max(w, r.x + d.width);
				h = Math.max(h, r.y + d.height);
			}
			Insets in = parent.getInsets();
			return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			for (Component c : parent.getComponents()) {
				Rectangle r = c.getBounds();
				if (r.width == 0 && r.height == 0)
					c.setSize(c.getPreferredSize());
			}
		}
	}
}
