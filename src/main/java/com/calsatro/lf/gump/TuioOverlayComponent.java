/*
 * Keeps the latest position of each touch cursor and tagged object reported by a TUIO client,
 * keyed by session ID, and draws them as translucent marks over the tabletop. Add and update
 * callbacks store a fresh point, remove callbacks drop the entry, and the end-of-frame refresh
 * schedules a repaint on the Swing thread; blobs are ignored.
 */
package com.calsatro.lf.gump;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import TUIO.TuioBlob;
import TUIO.TuioCursor;
import TUIO.TuioListener;
import TUIO.TuioObject;
import TUIO.TuioPoint;
import TUIO.TuioTime;

/**
 * A see-through layer over the tabletop that marks where the fingers (TUIO cursors) and tagged
 * objects of a touch table currently are. It takes no mouse input.
 */
class TuioOverlayComponent extends JComponent implements TuioListener {

	private static final int CURSOR_SIZE = 24;

	private static final int OBJECT_SIZE = 40;

	/**
	 * Positions in TUIO's normalized coordinates, keyed by session ID; concurrent maps because the
	 * listener callbacks and painting need not run on the same thread.
	 */
	private final Map<Long, TuioPoint> _cursors = new ConcurrentHashMap<Long, TuioPoint>();

	private final Map<Long, TuioPoint> _objects = new ConcurrentHashMap<Long, TuioPoint>();

	TuioOverlayComponent() {
		// Not opaque, so the tabletop below shows through everywhere except the marks.
		setOpaque(false);
	}

	@Override
	public void addTuioCursor(TuioCursor tc) {
		// Add and update both store a new point, so an update for an unknown session simply adds
		// it.
		_cursors.put(tc.getSessionID(), new TuioPoint(tc.getX(), tc.getY()));
	}

	@Override
	public void updateTuioCursor(TuioCursor tc) {
		_cursors.put(tc.getSessionID(), new TuioPoint(tc.getX(), tc.getY()));
	}

	@Override
	public void removeTuioCursor(TuioCursor tc) {
		_cursors.remove(tc.getSessionID());
	}

	@Override
	public void addTuioObject(TuioObject to) {
		_objects.put(to.getSessionID(), new TuioPoint(to.getX(), to.getY()));
	}

	@Override
	public void updateTuioObject(TuioObject to) {
		_objects.put(to.getSessionID(), new TuioPoint(to.getX(), to.getY()));
	}

	@Override
	public void removeTuioObject(TuioObject to) {
		_objects.remove(to.getSessionID());
	}

	@Override
	public void addTuioBlob(TuioBlob tb) {}

	@Override
	public void updateTuioBlob(TuioBlob tb) {}

	@Override
	public void removeTuioBlob(TuioBlob tb) {}

	/**
	 * End of one TUIO frame: the marks are repainted.
	 */
	@Override
	public void refresh(TuioTime frameTime) {
		// Hands the repaint to the Swing event thread, whatever thread ends the TUIO frame.
		SwingUtilities.invokeLater(this::repaint);
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(new Color(255, 255, 255, 120));
			// Iterates a copy of the values; getScreenX scales the normalized position by the
			// width, so x 0.5 on an 800-pixel overlay centres a 24-pixel dot at 400, its corner at
			// 388.
			for (TuioPoint p : new ArrayList<TuioPoint>(_cursors.values()))
				g2.fillOval(p.getScreenX(w) - CURSOR_SIZE / 2, p.getScreenY(h) - CURSOR_SIZE / 2, CURSOR_SIZE, CURSOR_SIZE);
			g2.setColor(new Color(255, 200, 0, 160));
			for (TuioPoint p : new ArrayList<TuioPoint>(_objects.values()))
				g2.drawOval(p.getScreenX(w) - OBJECT_SIZE / 2, p.getScreenY(h) - OBJECT_SIZE / 2, OBJECT_SIZE, OBJECT_SIZE);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public boolean contains(int x, int y) {
		// No point counts as inside, so mouse events fall through to the components beneath.
		return false;
	}
}
