/*
 * Wraps a DecisionQueueVC in a tabletop gump and supplies its title, icon, minimum size and
 * default placement. The queue is created in the constructor and is the same instance whose view
 * becomes the gump content.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Permanent gump holding the queue of pending decisions. It is shown while the queue holds any
 * decision and closed when the queue empties.
 */
public final class DecisionGump extends AbstractTabletopGump {
	/**
	 * Returned by defineMinimumSize.
	 */
	private static final int MIN_W = 324, MIN_H = 160;

	private final DecisionQueueVC _queue;

	public DecisionGump(AbstractApp app) {
		_queue = new DecisionQueueVC(app);
	}

	public DecisionQueueVC accessDecisionQueue() {
		return _queue;
	}

	@Override
	public boolean isPermanent() {
		return true;
	}

	/**
	 * Placed along the bottom of the tabletop.
	 */
	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
		Dimension size = tabletop.getSize();
		Dimension gumpSize = getGumpPrefSizeWithMinBound(size, 0.5D, 0.3D);
		// The top is placed at the tabletop height minus the gump height, so the gump's bottom
		// edge meets the tabletop's bottom at x 0. For example, a tabletop 600 high with a gump
		// 180 high gives y 420.
		return new TabletopGumpModel(new Rectangle(0, size.height - gumpSize.height, gumpSize.width, gumpSize.height));
	}

	@Override
	protected JComponent buildGumpContent() {
		return _queue.getView();
	}

	@Override
	public String accessTitle() {
		return "Decisions";
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		// Returns null rather than a list, so no context menu items are supplied.
		return null;
	}

	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(MIN_W, MIN_H);
	}

	@Override
	public JComponent declarePrimaryFocus() {
		// No component is named to take focus first.
		return null;
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.DECISIONS_ICON;
	}
}
