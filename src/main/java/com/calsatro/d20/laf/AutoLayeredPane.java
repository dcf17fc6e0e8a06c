/*
 * Keeps one content component on the default layer, filling the area inside the insets, and up to
 * three overlay components on the palette layer, each placed at its preferred size but never
 * larger than that area. The poke methods put a component into a slot or take it out through swap,
 * which also revalidates and repaints. doLayout reads the four fields to place them, and
 * getPreferredSize combines their preferred sizes.
 */
package com.calsatro.d20.laf;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

/**
 * A layered pane that lays itself out: the children fill the whole pane, and up to three HUDs
 * float above them at their preferred size, on the west and east edges (vertically centred) and
 * the south edge (horizontally centred).
 */
public class AutoLayeredPane extends JLayeredPane {

	private JComponent _children;

	private JComponent _hudWest;

	private JComponent _hudEast;

	private JComponent _hudSouth;

	public void pokeChildren(JComponent children) {
		_children = swap(_children, children, DEFAULT_LAYER);
	}

	public void pokeWestHUD(JComponent hud) {
		_hudWest = swap(_hudWest, hud, PALETTE_LAYER);
	}

	public void pokeEastHUD(JComponent hud) {
		_hudEast = swap(_hudEast, hud, PALETTE_LAYER);
	}

	public void pokeSouthHUD(JComponent hud) {
		_hudSouth = swap(_hudSouth, hud, PALETTE_LAYER);
	}

	/**
	 * Passing null as the replacement empties the slot. The caller stores the returned value, so
	 * each field always names the component that is actually in the pane.
	 */
	private JComponent swap(JComponent old, JComponent replacement, Integer layer) {
		if (null != old)
			remove(old);
		if (null != replacement)
			add(replacement, layer);
		revalidate();
		repaint();
		return replacement;
	}

	@Override
	public void doLayout() {
		Insets in = getInsets();
		int x = in.left, y = in.top;
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		if (null != _children)
			_children.setBounds(x, y, w, h);
		if (null != _hudWest) {
			Dimension d = fit(_hudWest, w, h);
			// Vertical centring example: h 300 and a preferred height of 100 give an offset of
			// 100. A HUD taller than h is capped by fit, so the offset becomes zero and never goes
			// negative.
			_hudWest.setBounds(x, y + (h - d.height) / 2, d.width, d.height);
		}
		if (null != _hudEast) {
			Dimension d = fit(_hudEast, w, h);
			_hudEast.setBounds(x + w - d.width, y + (h - d.height) / 2, d.width, d.height);
		}
		if (null != _hudSouth) {
			Dimension d = fit(_hudSouth, w, h);
			_hudSouth.setBounds(x + (w - d.width) / 2, y + h - d.height, d.width, d.height);
		}
	}

	private static Dimension fit(Component c, int w, int h) {
		Dimension d = c.getPreferredSize();
		// Negative space from large insets is clamped to zero first, so the size is never
		// negative.
		return new Dimension(Math.min(d.width, Math.max(0, w)), Math.min(d.height, Math.max(0, h)));
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		int w = 0, h = 0;
		if (null != _children) {
			Dimension d = _children.getPreferredSize();
			w = d.width;
			h = d.height;
		}
		int sides = 0;
		// The west and east HUDs sit side by side, so their widths add while only the taller
		// height counts. For example, HUDs 80 and 120 wide need at least 200.
		for (JComponent hud : new JComponent[] { _hudWest, _hudEast }) {
			if (null == hud)
				continue;
			Dimension d = hud.getPreferredSize();
			sides += d.width;
			h = Math.max(h, d.height);
		}
		w = Math.max(w, sides);
		if (null != _hudSouth) {
			Dimension d = _hudSouth.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		Insets in = getInsets();
		return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
	}
}
