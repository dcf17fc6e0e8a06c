package com.calsatro.d20.dm.console.createmap;

import java.awt.Cursor;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * What the map preview does with the mouse and draws over itself while a tool is using it.
 */
interface PreviewMouser {
	void pressed(MouserData data);

	void released(MouserData data);

	void dragged(MouserData data);

	boolean isGridPainted();

	void paintOverlay(Graphics2D g2, JComponent canvas);

	Cursor peekCursor();
}
