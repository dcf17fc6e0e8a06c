/*
 * Turns Swing mouse events on the map view into per-button callbacks that carry the cell under the
 * pointer. Each final handler asks the map view for the cell, puts the shared sentinel in place of
 * null, and passes the result to the matching abstract hook. Subclasses supply these hooks, a name
 * and drawing.
 */
package com.calsatro.d20.common.map.mouse;

import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Turns the map view's mouse events into cell locations. Events off the map carry
 * {@link #INACTIVE_LOCATION}, which subclasses compare by identity.
 */
public abstract class GenericMapMouseAdapter_Cell extends MouseAdapter {
	/**
	 * One instance is shared by every adapter; it is a mutable Point, so changing its coordinates
	 * would affect every subclass that receives it.
	 */
	protected static final Point INACTIVE_LOCATION = new Point(-1, -1);

	protected final GenericMapView _mapView;

	protected GenericMapMouseAdapter_Cell(GenericMapView mapView) {
		_mapView = mapView;
	}

	private Point resolveLocation(MouseEvent me) {
		Point location = _mapView.resolveLocation_Cell(me, false);
		// Hooks therefore never receive a null location.
		return null == location ? INACTIVE_LOCATION : location;
	}

	public abstract String getName();

	public abstract void draw(Graphics2D g2, GenericMapView mapView);

	protected abstract void leftPressed(MouseEvent me, Point location);

	protected abstract void rightPressed(MouseEvent me, Point location);

	protected abstract void leftReleased(MouseEvent me, Point location);

	protected abstract void rightReleased(MouseEvent me, Point location);

	protected abstract void mouseMoved(MouseEvent me, Point location);

	protected abstract void leftDragged(MouseEvent me, Point location);

	@Override
	public final void mousePressed(MouseEvent me) {
		// Buttons other than left and right, such as middle, are ignored.
		if (SwingUtilities.isLeftMouseButton(me))
			leftPressed(me, resolveLocation(me));
		else if (SwingUtilities.isRightMouseButton(me))
			rightPressed(me, resolveLocation(me));
	}

	@Override
	public final void mouseReleased(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me))
			leftReleased(me, resolveLocation(me));
		else if (SwingUtilities.isRightMouseButton(me))
			rightReleased(me, resolveLocation(me));
	}

	@Override
	public final void mouseMoved(MouseEvent me) {
		mouseMoved(me, resolveLocation(me));
	}

	@Override
	public final void mouseDragged(MouseEvent me) {
		// Resolved once and shared by both hooks below.
		Point location = resolveLocation(me);
		if (SwingUtilities.isLeftMouseButton(me))
			leftDragged(me, location);
		// The hover cell follows a drag as well.
		mouseMoved(me, location);
	}

	@Override
	public final void mouseExited(MouseEvent me) {
		// Routed through the move hook, so subclasses see leaving the component as a move to no
		// cell.
		mouseMoved(me, INACTIVE_LOCATION);
	}
}
