/*
 * Lets the user build a fog-of-war region by clicking a sequence of knots in world coordinates,
 * then turns those knots into a Polygon on the map. Mouse moves and drags recompute a preview knot
 * through createKnot, which applies knot snapping, grid snapping or Shift/Ctrl line constraints. A
 * left release either appends that knot or, when it lands on the first knot, completes the region.
 * draw renders the placed knots, the pending segment and any snapping ring. The console toggles
 * set the type, shadow and closed flags that apply reads, and key strokes and cancel reach the
 * same apply, backspace and clear paths.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.lf.HTMLBuilder;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

final class DrawMode extends ModeBase {

	/**
	 * Placed knots in world coordinates, in click order; apply reads them front to back and
	 * empties the list.
	 */
	private final LinkedList<Knot> _knots;

	/**
	 * Preview knot under the mouse, rebuilt on each move or drag; it stays null until the first
	 * one, so drawKnot and draw must accept null.
	 */
	private Knot _cursorKnot;

	/**
	 * Region type given to the next applied Polygon, changed by the console's TypeAction buttons.
	 */
	private Polygon.Types _type;

	/**
	 * Both flags are only read when apply runs, so toggling them mid-drawing affects the region
	 * being drawn.
	 */
	private boolean _isShadow, _isClosed;

	DrawMode(MapInstrument_FogOfWar instrument) {
		super(instrument);
		_knots = new LinkedList<>();
		_type = Polygon.Types.WALL;
		_isShadow = true;
		_isClosed = true;
	}

	@Override
    public String getName() {
		return "Draw";
	}

	@Override
	protected String defineAdditionalDetail() {
		return "Click to drop Knots one at a time to form a Region.";
	}

	@Override
    protected void finishShowDropbarMessage(HTMLBuilder html) {
		html.olOn();
		html.li().append("Click to add the first Knot.");
		html.li().append("Continue to click to drop additional Knots");
		html.li().append("Click on top of the first Knot to create the Region.");
		html.olOff();

		html.ulOn();
		html.li().append("<b><font color=#F7FE2E>E</font></b> - Enter Edit Mode.");
		html.li().append("<b><font color=#F7FE2E>Enter</font></b> - Complete the Region.");
		html.li().append("<b><font color=#F7FE2E>Backspace</font></b> - Remove the last Knot.");
		// On a Mac the hint shows the key character of ksDELETE; elsewhere it shows "Del".
		String deleteHotkey = MacHandler.isMac() ? Character.toString(HotKeys.ksDELETE.getKeyChar()) : "Del";
		html.li().append("<b><font color=#F7FE2E>" + deleteHotkey + "</font></b> - Delete selected Regions.");
		html.li().append("<b><font color=#F7FE2E>Shift</font></b> - Maintain straight line.");
		html.li().append("<b><font color=#F7FE2E>Ctrl</font></b> - Maintain diagonal line.");
		html.li().append("<b><font color=#F7FE2E>Ctrl</font></b> - Maintain diagonal line.");
		html.li().append("<b><font color=#F7FE2E>Tab</font></b> - Toggle snap to grid.");
		html.ulOff();

		html.ulOn();
		html.li().append("<b><font color=#F7FE2E>H</font></b> - Cycle to Manipulate Mode.");
		html.ulOff();
	}

	/**
	 * Paints a 10-pixel square centred on the knot's view position: fill first, then border on
	 * top; a null knot draws nothing.
	 */
	private void drawKnot(final Graphics2D g2, final Knot k, final Color border, final Color fill) {

		if (null == k)
			return;

		final int kSize = 10;
		final int hkSize = kSize / 2;

		final Point2D.Double vp = accessMapView().mapFromWorldToView(k.getPoint());

		g2.setPaint(fill);
		g2.fillRect((int) vp.x - hkSize, (int) vp.y - hkSize, kSize, kSize);

		g2.setColor(border);
		g2.drawRect((int) vp.x - hkSize, (int) vp.y - hkSize, kSize, kSize);
	}

	private void drawSegment(final Graphics2D g2, final Knot k1, final Knot k2, final Color color) {
		g2.setColor(color);

		final DMMapView mapView = accessMapView();
		final Point2D.Double vp1 = mapView.mapFromWorldToView(k1.getPoint());
		final Point2D.Double vp2 = mapView.mapFromWorldToView(k2.getPoint());
		g2.drawLine((int) vp1.x, (int) vp1.y, (int) vp2.x, (int) vp2.y);
	}

	/**
	 * Set by createKnot only when the last computed knot was pulled onto an existing knot; draw
	 * then rings that knot instead of the grid point.
	 */
	private Knot _snapToKnot = null;

	public void mouseMove(final MouseEvent me) {
		super.mouseMove(me);

		_cursorKnot = createKnot(me);

		repaintInstrument();
	}

	@Override
    public void mouseDrag(final MouseEvent me) {
		super.mouseDrag(me);

		_cursorKnot = createKnot(me);
	}

	public void draw(Graphics2D g2) {

		final Color segmentColor = Color.GREEN;

		Knot lagKnot = null;
		for (final Knot k : _knots) {
			if (null != lagKnot)
				drawSegment(g2, lagKnot, k, segmentColor);

			drawKnot(g2, k, _knotBorderColor, _knotColor);

			lagKnot = k;
		}

		final boolean doesCursorClosePolygon = doesCursorClosePolygon(_cursorKnot);

		// With at least one knot, the pending segment either closes back to the first knot in the
		// normal colour or follows the cursor in the highlight colour.
		if (null != lagKnot) {
			if (doesCursorClosePolygon)
				drawSegment(g2, lagKnot, _knots.get(0), segmentColor);
			else if (null != _cursorKnot)
				drawSegment(g2, lagKnot, _cursorKnot, _activeSegmentHighlightColor);
		}

		// When the cursor sits on the first knot it is not drawn again, leaving the existing first
		// knot visible.
		if (!doesCursorClosePolygon)
			drawKnot(g2, _cursorKnot, _knotPotentialColor, _knotActiveColor);

		if (null != _snapToKnot)
			drawSnappingRing(g2, accessMapView().mapFromWorldToView(_snapToKnot.getPoint()));
		else if (_instrument.peekGridSnapping()) {
			if (null != _cursorKnot)
				drawSnappingRing(g2, accessMapView().mapFromWorldToView(_cursorKnot.getPoint()));
		}

		super.draw(g2);
	}

	/**
	 * Closing needs at least two placed knots, and the cursor must be within 2 view pixels of the
	 * first knot on each axis; for example, view positions (100,100) and (102,99) close, (103,100)
	 * does not.
	 */
	private boolean doesCursorClosePolygon(final Knot cursorKnot) {
		if (_knots.size() < 2)
			return false;

		if (null == cursorKnot)
			return false;

		final DMMapView mapView = accessMapView();
		final Point2D.Double vp1 = mapView.mapFromWorldToView(_knots.get(0).getPoint());
		final Point2D.Double vp2 = mapView.mapFromWorldToView(cursorKnot.getPoint());
		final double difX = Math.abs(vp2.x - vp1.x);
		final double difY = Math.abs(vp2.y - vp1.y);
		return difX <= 2 && difY <= 2;
	}

	private Knot createKnot(final MouseEvent me) {
		// Uses the stored mouse position rather than the event's point; mouse keeps the unsnapped
		// world point for the Ctrl projection because wp is modified in place.
		final Point2D.Double wp = accessMapView().mapFromViewToWorld(_mouseAt, true);
		final Point2D.Double mouse = new Point2D.Double(wp.x, wp.y);

		boolean nearby = false;

		if (isKnotSnapping()) {
			// The first knot is passed as originKnot only once more than two knots exist.
			final Knot originKnot = (_knots.size() > 2) ? _knots.get(0) : null;
			final Point2D.Double nearbyKnot =
					findNearbyKnot(wp, originKnot, null);

			if (null != nearbyKnot) {
				wp.x = nearbyKnot.x;
				wp.y = nearbyKnot.y;
				nearby = true;
			}
		}

		// Grid snapping and line constraints apply only when no nearby knot was found. Grid
		// snapping rounds world coordinates, so (3.6, 1.2) becomes (4, 1).
		if (!nearby)
			if (_instrument.peekGridSnapping()) {
				wp.x = Math.round(wp.x);
				wp.y = Math.round(wp.y);
			} else if (!_knots.isEmpty()) {
				final Knot lagKnot = _knots.getLast();
				final double dX = wp.x - lagKnot.X();
				final double dY = wp.y - lagKnot.Y();

				// Shift keeps the larger axis of movement from the last knot: last knot (2,2) and
				// cursor (7,3) give dX=5, dY=1, so y is pinned and the knot becomes (7,2).
				if (me.isShiftDown()) {
					if (Math.abs(dX) > Math.abs(dY))
						wp.y = lagKnot.Y();
					else
						wp.x = lagKnot.X();
				} else if (me.isControlDown()) {
					// Ctrl builds a 45-degree segment from the last knot into the cursor's
					// quadrant, twice as long as the cursor's distance so the cursor's projection
					// lands within it, then moves the knot to the point segmentIntersectProjection
					// returns.
					final double quadrantX = Math.signum(wp.x - lagKnot.X());
					final double quadrantY = Math.signum(wp.y - lagKnot.Y());
					final double len = MathUtilities.distanceBetweenTwoPoints(mouse, lagKnot.getPoint()) * 2;
					final Point2D.Double diagonalEndPoint = new Point2D.Double(lagKnot.X() + len * quadrantX,
							lagKnot.Y() + len * quadrantY);
					final Point2D.Double projection = MathUtilities.segmentIntersectProjection(lagKnot.getPoint(),
							diagonalEndPoint, mouse);

					wp.setLocation(projection);
				}
			}

		final Knot knot = new Knot(wp.x, wp.y);
		_snapToKnot = nearby ? knot : null;
		return knot;
	}

	@Override
    public void leftRelease(MouseEvent me) {
		final Knot cursorKnot = createKnot(me);

		// Releasing on the first knot completes the region instead of adding a duplicate knot.
		if (doesCursorClosePolygon(cursorKnot)) {
			apply();
			super.leftRelease(me);
		} else {
			_knots.add(cursorKnot);
			super.leftRelease(me);
			repaintInstrument();
		}
	}

	@Override
    public JComponent buildConsole() {
		// The console is four rows: buttons for apply, remove-last and clear, then region types,
		// then closed/open, then shadow choice.
		final Action[] actions = new Action[] { new ApplyAction(), new BackspaceAction(), new ClearAction() };

		JComponent areaLine1 = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 2, 2));
		for (final Action action : actions)
			areaLine1.add(LAF.Button.common(action));

		final Polygon.Types[] types = Polygon.Types.peekValid();

		JComponent areaLine2 = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 2, 2));

		final ButtonGroup group = new ButtonGroup();
		for (final Polygon.Types type : types) {
			final JToggleButton button = LAF.ToggleButton.common(new TypeAction(type));
			// Preselecting from the current fields makes a rebuilt console show the settings
			// already in use; each ButtonGroup keeps one toggle selected per row.
			if (_type == type)
				button.setSelected(true);
			group.add(button);
			areaLine2.add(button);
		}

		JComponent areaLine3 = LAF.Area.clear(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		final ButtonGroup group3 = new ButtonGroup();
		final JToggleButton buttonClosed = LAF.ToggleButton.common(new ClosedAction(true));
		areaLine3.add(buttonClosed);
		group3.add(buttonClosed);
		final JToggleButton buttonNotClosed = LAF.ToggleButton.common(new ClosedAction(false));
		areaLine3.add(buttonNotClosed);
		group3.add(buttonNotClosed);
		if (_isClosed)
			buttonClosed.setSelected(true);
		else
			buttonNotClosed.setSelected(true);

		JComponent areaLine4 = LAF.Area.clear(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		final ButtonGroup group2 = new ButtonGroup();
		final JToggleButton buttonShadow = LAF.ToggleButton.common(new ShadowsAction(true));
		areaLine4.add(buttonShadow);
		group2.add(buttonShadow);
		final JToggleButton buttonNoShadow = LAF.ToggleButton.common(new ShadowsAction(false));
		areaLine4.add(buttonNoShadow);
		group2.add(buttonNoShadow);
		if (_isShadow)
			buttonShadow.setSelected(true);
		else
			buttonNoShadow.setSelected(true);


		JComponent area = LAF.Area.clear(new FlowLayout());
		area.add(areaLine1);
		area.add(areaLine2);
		area.add(areaLine3);
		area.add(areaLine4);
		return area;
	}

	private class ApplyAction extends AbstractAction {
		ApplyAction() {
			super("Apply");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			apply();
		}
	}

	/**
	 * Builds a Polygon from the placed knots with the current type, shadow and closed settings,
	 * adds it to the map and makes it the active polygon.
	 */
	private void apply() {
		// A closed region needs three knots; an open region proceeds with one or two.
		if (_knots.size() < 3 && _isClosed) {
			D20LF.Dlg.showError(accessMapView(), "Please create at least 3 Knots.");
			return;
		}

		// an open Region may still have no Knots at all
		if (_knots.isEmpty())
			return;

		final DMMapModel map = accessMapView().accessMap();

		final Iterator<Knot> i = _knots.iterator();
		Knot k = i.next();

		Polygon p = Polygon.instance();
		p.setType(_type);
		p.setShadow(_isShadow);
		final double x = k.X();
		final double y = k.Y();
		// The polygon is placed at the first knot and every knot is stored relative to it: knots
		// (5,5), (8,5), (8,9) become (0,0), (3,0), (3,4) at (5,5).
		p.translateTo(x, y);

		p.addKnot(0, 0, map);
		while (i.hasNext()) {
			k = i.next();
			p.addKnot(k.X() - x, k.Y() - y, map);
		}

		if (_isClosed) {
			p.close();
		} else {
			p.applyOpen(map);
		}
		p.calcBounds();
		p.calcNormals();
		p.setTranslationLock(true);
		p.setGroup("Drawn");
		// The list is emptied before the polygon is published, so the next click starts a new
		// region.
		_knots.clear();
		// Adding to the front of the map's list comes before resetNegativeSpace, the table refresh
		// and the selection, so each sees the new polygon.
		map.getFOWPolygons().addFirst(p);
		map.resetNegativeSpace();
		_instrument._console.refreshTable();
		_instrument.setActivePolygonNoModeSwitch(p);
		repaintMapView();
	}

	private class ClearAction extends AbstractAction {
		ClearAction() {
			super("Clear");
			this.putValue(Action.SHORT_DESCRIPTION, "Clears any drawing in progress");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (D20LF.Dlg.showConfirmation(accessMapView(), "Clear the Region in progress?"))
				clear();
		}
	}

	private class BackspaceAction extends AbstractAction {
		BackspaceAction() {
			super("Remove Last");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			backspace();
		}
	}

	private class TypeAction extends AbstractAction {
		private final Polygon.Types _type;

		TypeAction(Polygon.Types type) {
			super(type.toString());
			_type = type;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DrawMode.this._type = _type;
		}
	}

	static String formatShadowButtonName(final boolean shadow) {
		return shadow ? "Interactive" : "Passive";
	}

	private class ShadowsAction extends AbstractAction {
		private final boolean _shadow;

		ShadowsAction(boolean shadow) {
			super(formatShadowButtonName(shadow));
			_shadow = shadow;
			String val = shadow ? "Region drawn will interact with Shadowcasting" : "Region draw will not interact with Shadowcasting";
			this.putValue(Action.SHORT_DESCRIPTION, val);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			_isShadow = _shadow;
		}
	}

	static String formatClosedToggleName(final boolean closed) {
		return closed ? "Closed" : "Open";
	}

	private class ClosedAction extends AbstractAction {
		private final boolean _closed;

		ClosedAction(boolean closed) {
			super(formatClosedToggleName(closed));
			_closed = closed;
			String val = closed ? "Region drawn will be a closed polygon" : "Region drawn will NOT be a closed polygon";
			this.putValue(Action.SHORT_DESCRIPTION, val);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			_isClosed = _closed;
		}
	}

	private void clear() {
		_knots.clear();
		repaintInstrument();
	}

	/**
	 * With no knots placed, Backspace or Delete falls back to deleting selected regions, and the
	 * error shows only when deleteSelected returns false.
	 */
	private void backspace() {
		if (_knots.isEmpty()) {
			if (!deleteSelected())
				D20LF.Dlg.showError(accessMapView(), "There are no Knots to remove.");
			return;
		}

		if (!_knots.isEmpty()) {
			_knots.removeLast();
			repaintInstrument();
		}
	}

	/**
	 * Leaving the mode discards any unfinished knots.
	 */
	public void exit() {
		clear();
	}

	public boolean action(KeyStroke key) {
		// The base mode sees each key stroke first; only strokes it does not consume reach the
		// checks below.
		if (super.action(key))
			return true;

		if (key.equals(HotKeys.ksEDIT_POLY)) {
			// The edit key is consumed even when nothing is selected, and then it does nothing.
			if (!_instrument.isNoneSelected())
				enterEditMode();
			return true;
		}

		if (key.equals(HotKeys.ksTOGGLE_MODE)) {
			// The toggle key switches straight to the instrument's paint mode.
			setMode(_instrument.getPaintMode());
			return true;
		}

		if (key.equals(HotKeys.ksENTER) || key.equals(HotKeys.ksSPACE)) {
			apply();
			return true;
		}

		if (key.equals(HotKeys.ksBACKSPACE) || key.equals(HotKeys.ksDELETE)) {
			backspace();
			return true;
		}

		return false;
	}

	/**
	 * A first cancel only discards the unfinished knots and consumes the event; with none placed,
	 * the base mode handles it.
	 */
	public boolean interceptCancel() {
		if (!_knots.isEmpty()) {
			_knots.clear();
			repaintInstrument();
			return true;
		} else
			return super.interceptCancel();
	}

}
