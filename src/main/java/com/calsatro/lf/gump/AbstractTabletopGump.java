package com.calsatro.lf.gump;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import com.calsatro.d20.common.D20LF;

/**
 * Base of the tabletop gumps: keeps the gump's content, frame and hot key, and builds the frame on
 * first demand.
 */
public abstract class AbstractTabletopGump implements TabletopGump {

	private JComponent _content;

	private TabletopGumpFrame _frame;

	private KeyStroke _hotKey;

	/**
	 * The frame model (bounds) to use when none is remembered for this gump.
	 */
	protected abstract TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop);

	protected abstract JComponent buildGumpContent();

	@Override
	public abstract String accessTitle();

	@Override
	public abstract boolean isPermanent();

	@Override
	public abstract JComponent declarePrimaryFocus();

	@Override
	public abstract Icon defineStartMenuIcon();

	@Override
	public abstract Dimension defineMinimumSize();

	@Override
	public abstract ArrayList<JMenuItem> buildContextMenu();

	@Override
	public final JComponent accessGumpContent() {
		if (null == _content)
			_content = buildGumpContent();
		return _content;
	}

	@Override
	public TabletopGumpFrame accessFrame(TabletopAndGumpView tabletop) {
		if (null == _frame) {
			TabletopGumpModel model = null;
			TabletopGumpPersistModel memory = tabletop.accessFramesPersistModel();
			if (null != memory)
				model = memory.accessModel(TabletopGumpFrame.resolveTitle(this));
			if (null == model || null == model.getBounds())
				model = buildDefaultModel(tabletop);
			_frame = new TabletopGumpFrame(model, this, tabletop);
		}
		return _frame;
	}

	@Override
	public TabletopGumpFrame accessFrame() {
		return _frame;
	}

	@Override
	public void assignFrame(TabletopGumpFrame frame) {
		_frame = frame;
	}

	@Override
	public boolean isInFrame() {
		return null != _frame;
	}

	@Override
	public void activate() {}

	@Override
	public void deactivate() {}

	@Override
	public Dimension defineMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public Color accessTint() {
		return D20LF.C.Tint.gumpBG();
	}

	protected final void assignHotKey(KeyStroke hotKey) {
		_hotKey = hotKey;
	}

	@Override
	public KeyStroke accessHotKey() {
		return _hotKey;
	}

	/**
	 * The given share of the tabletop's size, but never below the gump's minimum size.
	 */
	protected Dimension getGumpPrefSizeWithMinBound(Dimension tabletopSize, double shareW, double shareH) {
		Dimension min = defineMinimumSize();
		int w = Math.max((int) (tabletopSize.width * shareW), min.width);
		int h = Math.max((int) (tabletopSize.height * shareH), min.height);
		return new Dimension(w, h);
	}

	/**
	 * Ordered by the title shown in the main menu (the group's name for grouped gumps), ignoring
	 * case.
	 */
	@Override
	public int compareTo(TabletopGump other) {
		return TabletopGumpFrame.resolveTitle(this).compareToIgnoreCase(TabletopGumpFrame.resolveTitle(other));
	}
}
