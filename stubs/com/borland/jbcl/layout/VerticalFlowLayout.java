// Stand-in for JBuilder's JBCL layout com.borland.jbcl.layout.VerticalFlowLayout, which no
// registry serves. Own code: stacks the components top to bottom in one column.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class VerticalFlowLayout extends FlowLayout {

	public static final int TOP = 0;
	public static final int MIDDLE = 1;
	public static final int BOTTOM = 2;

	private final boolean _hfill;
	private final boolean _vfill;

	public VerticalFlowLayout() {
		this(TOP, 5, 5, true, false);
	}

	public VerticalFlowLayout(int alignment) {
		this(alignment, 5, 5, true, false);
	}

	public VerticalFlowLayout(int alignment, int hgap, int vgap) {
		this(alignment, hgap, vgap, true, false);
	}

	/**
	 * hfill stretches every component to the column's width; vfill gives the last component the
	 * height left over.
	 */
	public VerticalFlowLayout(int alignment, int hgap, int vgap, boolean hfill, boolean vfill) {
		super(alignment, hgap, vgap);
		_hfill = hfill;
		_vfill = vfill;
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			int w = 0, h = 0, n = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				w = Math.max(w, d.width);
				h += d.height;
				n++;
			}
			if (n > 1)
				h += (n - 1) * getVgap();
			Insets in = target.getInsets();
			return new Dimension(w + in.left + in.right + 2 * getHgap(), h + in.top + in.bottom + 2 * getVgap());
		}
	}

	@Override
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets in = target.getInsets();
			int x = in.left + getHgap();
			int availW = target.getWidth() - in.left - in.right - 2 * getHgap();
			int top = in.top + getVgap();
			int availH = target.getHeight() - in.top - in.bottom - 2 * getVgap();

			Component[] comps = target.getComponents();
			int total = 0, n = 0, last = -1;
			for (int i = 0; i < comps.length; i++) {
				if (!comps[i].isVisible())
					continue;
				total += comps[i].getPreferredSize().height;
				n++;
				last = i;
			}
			if (n > 1)
				total += (n - 1) * getVgap();

			int y = top;
			if (!_vfill) {
				int spare = availH - total;
				if (spare > 0) {
					if (getAlignment() == MIDDLE)
						y += spare / 2;
					else if (getAlignment() == BOTTOM)
						y += spare;
				}
			}

			for (int i = 0; i < comps.length; i++) {
				Component c = comps[i];
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				int w = _hfill ? Math.max(0, availW) : Math.min(d.width, Math.max(0, availW));
				int h = d.height;
				if (_vfill && i == last)
					h = Math.max(d.height, top + availH - y);
				c.setBounds(x, y, w, h);
				y += h + getVgap();
			}
		}
	}
}
