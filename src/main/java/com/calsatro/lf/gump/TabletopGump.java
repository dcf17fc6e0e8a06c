package com.calsatro.lf.gump;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * A window ("gump") that floats over the tabletop inside a TabletopGumpFrame. Gumps sort by their
 * title for the main menu.
 */
public interface TabletopGump extends Comparable<TabletopGump> {

	String accessTitle();

	/**
	 * The gump's content, built on first use and kept.
	 */
	JComponent accessGumpContent();

	/**
	 * The frame that holds the gump, built on first use: with the bounds remembered for its title
	 * when there are any, else with the gump's default bounds on the given tabletop.
	 */
	TabletopGumpFrame accessFrame(TabletopAndGumpView tabletop);

	/**
	 * The frame that holds the gump; null until it has one.
	 */
	TabletopGumpFrame accessFrame();

	void assignFrame(TabletopGumpFrame frame);

	boolean isInFrame();

	/**
	 * The gump is shown (again) or its tab was chosen.
	 */
	void activate();

	/**
	 * The gump's frame is leaving the tabletop.
	 */
	void deactivate();

	/**
	 * The component to focus when the gump is demanded; null for none.
	 */
	JComponent declarePrimaryFocus();

	Dimension defineMinimumSize();

	Dimension defineMaximumSize();

	/**
	 * Items for the frame's context menu; null or empty for none.
	 */
	ArrayList<JMenuItem> buildContextMenu();

	Color accessTint();

	/**
	 * Permanent gumps are only hidden when their frame is closed, never discarded.
	 */
	boolean isPermanent();

	/**
	 * The key that brings the gump up; null for none.
	 */
	KeyStroke accessHotKey();

	Icon defineStartMenuIcon();
}
