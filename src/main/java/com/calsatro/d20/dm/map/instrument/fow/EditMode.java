/*
 * Provides the fog-of-war instrument's edit mode for the active polygon: the user can drag single
 * knots or segments, or drag the whole polygon, mark two knots for a split, and use hotkeys that
 * split, delete, extend or restyle parts of it. A press or move records the knot or segment under
 * the cursor in state shared through ModeBase (_knot, _segment, _delta, _mouseAt). Drags then
 * change that element, snapping to nearby knots or grid corners, and afterwards recompute normals,
 * bounds and anchor and recheck the split line. The draw method paints the highlighted segment,
 * the knots, the split line and the normal markers over the polygon, and the action method maps
 * key strokes to polygon operations. E returns to _revertMode.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.Segment;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.lf.HTMLBuilder;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

class EditMode extends ModeBase {
	private static final Logger lg = Logger.getLogger(EditMode.class);

	/**
	 * Toggled by the N key; while true, segment drags are forced along the segment's normal and
	 * draw adds the normal arrows.
	 */
	protected boolean _normalLockTranslation = false;

	protected BasicStroke _segmentStrokeActive = new BasicStroke(3);
	private final BasicStroke _splitStroke = new BasicStroke(2);

	/**
	 * The two knots marked by Shift-click as the ends of a split line; cleared on exit, after a
	 * split, and when jumping to another polygon.
	 */
	private Knot _splitKnot1 = null;
	private Knot _splitKnot2 = null;
	/**
	 * Recomputed by checkForValidSplit whenever both split knots are set and a press or drag may
	 * have changed the geometry; the split hotkey does nothing while it is false.
	 */
	private boolean _splitLineValid = false;

	/**
	 * Mode the E key returns to; starts as the manipulate mode and can be replaced through
	 * pokeRevertMode.
	 */
	private ModeBase _revertMode;

	/**
	 * World position of the knot the dragged knot snapped to; cleared at each drag step and on
	 * release, so the snapping ring only shows for a snap made in the current step.
	 */
	private Point2D.Double _snapToPoint = null;

	EditMode(MapInstrument_FogOfWar instrument) {
		super(instrument);
		
		this._revertMode = _instrument.getManipulateMode();
	}
	
	@Override
	protected String defineAdditionalDetail() {
		return "Advanced control over the Knots and Edges of the editing Region";
	}
	
	@Override
	protected void finishShowDropbarMessage(HTMLBuilder html) {
		
		html.append("Drag Knots and Edges around to arrange them.").br();
		html.append("Use the console to toggle 'Snap to Grid' behavior.").br();
		
		html.ulOn();
			html.li().append("<b><font color=#F7FE2E>I</font></b> - First Shift-LMB to mark two knots. <br>" +
					"The Split occurs along the <font color=#00BFFF>Blue</font> line. <font color=#FF0040>Red</font> split line indicates an invalid split.");
			
			html.li().append("<b><font color=#F7FE2E>N</font></b> - Restrict movement along the edge's perpindicular.");
			html.li().append("<b><font color=#F7FE2E>K</font></b> - Delete highlighted knot.");
			
			
			html.li().append("<b><font color=#F7FE2E>T</font></b> - Split edge evenly between the edge's two knots.");
			html.li().append("<b><font color=#F7FE2E>A</font></b> - Split edge at the cursor location between the edge's two knots.");
			html.li().append("<b><font color=#F7FE2E>C</font></b> - Delete highlighted segment.");
			html.li().append("<b><font color=#F7FE2E>X</font></b> - Extend segment along perpindicular creating an extension.");
			html.li().append("<b><font color=#F7FE2E>Q</font></b> - Toggle segment transparency.");
			
			html.li().append("<b><font color=#F7FE2E>O</font></b> - Toggle Knot snapping. When activated Knots can snap to other Region's Knots.");
			html.li().append("<b><font color=#F7FE2E>P</font></b> - Toggle Grid snapping. When activated Knots can snap to Grid intersections.");
		html.ulOff();
		
		html.ulOn();
			html.li().append("<b><font color=#F7FE2E>E</font></b> - Leave Edit Mode.");
		html.ulOff();
	}
	
	@Override
	public void enter() {
		super.enter();

		// Without a selection there is no polygon to edit, so control passes straight to
		// manipulate mode and enterEditMode is never called.
		if (_instrument.isNoneSelected()) {
			setMode(_instrument.getManipulateMode());
			return;
		}

		getActivePolygon().enterEditMode();

		repaintMapView();
	}

	@Override
	public void exit() {
		super.exit();

		// Nothing to undo when nothing is selected; otherwise the polygon leaves edit mode and the
		// split marks are dropped so a later entry starts clean.
		if (_instrument.isNoneSelected())
			return;

		Polygon activePolygon = getActivePolygon();
		if (null != activePolygon)
			activePolygon.exitEditMode();

		_splitKnot1 = null;
		_splitKnot2 = null;

		repaintMapView();
	}
	
	@Override
	public void pause() {
		// Unlike exit, pausing keeps the split marks so they are still there on resume.
		if (_instrument.isNoneSelected())
			return;

		Polygon activePolygon = getActivePolygon();
		if (null != activePolygon)
			activePolygon.exitEditMode();

		repaintMapView();
	}
	
	@Override
	public void resume() {
		if (_instrument.isNoneSelected())
			return;

		Polygon activePolygon = getActivePolygon();
		// A polygon that became translation-locked while paused is not put back into edit mode.
		if (null != activePolygon && !activePolygon.isTranslationLock())
			activePolygon.enterEditMode();

		repaintMapView();
	}

	@Override
	public void leftPress(MouseEvent me) {
		final Point2D.Double wp = accessMapView().mapFromViewToWorld(me, true);

		final Polygon activePolygon = getActivePolygon();
		if (null == activePolygon) {
			super.leftPress(me);
			return;
		}

		// Knot and segment picking only happens with exactly one polygon selected; other
		// selections fall through to the base press handling.
		if (_instrument.isSinglePolygonSelected()) {
			_inPolygon = _fullSpatialCheck.inPolygon(activePolygon, wp.x,
					wp.y);

			// Inside the polygon, the element under the cursor is refreshed for this press;
			// outside it, the hover result from the last mouse move is kept.
			if (_inPolygon) {
				checkUnderMouse(wp);
			} else {
				// User is clicked outside of this Polygon so we check all
				// Polygons in the area.
				
				if (_knot == null && _segment == null) {
					// Only when no knot or segment of the current polygon is hovered does a click
					// outside switch polygons; the first hit returned is the one jumped to.
					final List<Polygon> hits = findPolygons(me.getX(), me.getY(), _fullSpatialCheck);

					Polygon p = hits.isEmpty() ? null : hits.get(0);

					if (null != p && p != activePolygon) {
						// Jump to the new Polygon's Edit Mode
						_splitKnot1 = null;
						_splitKnot2 = null;

						_instrument.jumpEdit(activePolygon, p);
						super.leftPress(me);
						return;
					}
				}
			}

			// With knot snapping on, the grabbed knot's world position is written into the shared
			// _mp1 point.
			if (_knot != null && isKnotSnapping()) {
				final Point2D.Double kp = _knot.getPoint();
				activePolygon.localToWorldSpace(kp, _mp1);
			}

			// Shift-click on a marked knot unmarks it; otherwise the knot fills a free slot. When
			// both slots are full, slot 1 is kept and slot 2 is replaced: mark A then B, then
			// Shift-click C, and the pair becomes A and C.
			if (_knot != null && me.isShiftDown()) {
				// The user is playing knot Split
				if (_knot == _splitKnot1 || _knot == _splitKnot2) {
					if (_knot == _splitKnot1) {
						_splitKnot1 = null;
					} else {
						_splitKnot2 = null;
					}
				} else {
					if (_splitKnot1 != null) {
						_splitKnot2 = _knot;
					} else if (_splitKnot2 != null) {
						_splitKnot1 = _knot;
					} else {
						_splitKnot1 = _knot;
					}
				}
			}

			if (_splitKnot1 != null && _splitKnot2 != null) {
				// Two knots already joined by a segment give no new edge, so such a pair is marked
				// invalid without running the full check.
				final Segment segment = activePolygon.getSegment(_splitKnot1,
						_splitKnot2, false);
				if (segment == null) {
					checkForValidSplit(activePolygon);
				} else {
					_splitLineValid = false;
				}
			}
		}
		super.leftPress(me);
	}

	@Override
	public void leftRelease(MouseEvent me) {
		super.leftRelease(me);

		// Shadows are refreshed only after a press that included a drag.
		if (!_draggedOccurred)
			_draggedOccurred = false;
		else {
			refreshShadows();
		}
		_snapToPoint = null;

	}
	
	@Override
	public void mouseMove(MouseEvent me) {
		super.mouseMove(me);
		
		// The base handler has already updated _mouseAt, so hover detection uses the current
		// cursor position.
		final Point2D.Double wp = accessMapView().mapFromViewToWorld(_mouseAt, true);
		checkUnderMouse(wp);
		
		repaintInstrument();
	}
	
	private void dragKnot(Knot knot, MouseEvent me) {
		if (_instrument.peekGridSnapping()) {
			Point2D.Double wp = accessMapView().mapFromViewToWorld(me, true);

			Point2D.Double p1 = _instrument.p1();
			getLocationByDistanceInWorld(0.2, wp, p1);
			wp = getActivePolygon().worldToLocalSpace(p1.x, p1.y);
			knot.setKnot(wp.x, wp.y);
		} else {
			knot.translateBy(_delta);
		}
	}

	@Override
	public void mouseDrag(MouseEvent me) {
		super.mouseDrag(me);

		// Reset on every drag step and set again only when the whole polygon moves.
		_polygonDragged = false;
		_snapToPoint = null;

		final Polygon activePolygon = getActivePolygon();
		if (null != activePolygon) {
			// Locked polygons ignore the drag entirely, with no repaint.
			if (activePolygon.isTranslationLock()) {
				return; // Don't do any Knot or Edge editing to Locked
				// Polygons.
			} else {
				if (_knot != null) {
					Point2D.Double nearbyKnot = null;

					final DMMapView mapView = accessMapView();

					final Point2D.Double wp = mapView.mapFromViewToWorld(
							_mouseAt, true);
					// Snap priority is a nearby knot of another region first (the dragged knot
					// itself is excluded), then the grid corner, and only if neither applies a
					// plain move by _delta. Snapped targets are world points, so they are
					// converted to the polygon's local space.
					if (isKnotSnapping()) {
						nearbyKnot = findNearbyKnot(wp, null, _knot);
						if (null != nearbyKnot) {
							_knot.setPoint(activePolygon
									.worldToLocalSpace(nearbyKnot.x,
											nearbyKnot.y));

							lg.trace("knot snapped to: "
									+ _knot.getPoint());
							_snapToPoint = nearbyKnot;
						}
					}
					if (null == nearbyKnot && isGridSnapping()) {
						updateCornerInWorld(wp, _corner);
						nearbyKnot = _corner;
						_knot.setPoint(activePolygon.worldToLocalSpace(
								_corner.x, _corner.y));
					}

					if (null == nearbyKnot) {
						_knot.translateBy(_delta);
					}

					// Moving a knot changes the edges, so normals, bounds and anchor are rebuilt
					// before the split line is checked again.
					activePolygon.calcNormals();
					activePolygon.calcBounds();
					activePolygon.centerAnchor();

					if (_splitKnot1 != null && _splitKnot2 != null) {
						checkForValidSplit(activePolygon);
					}
				} else if (_segment != null) {
					// Translate the edge along its normal only
					if (_normalLockTranslation) {
						Point2D normal = _segment.peekNormal();
						double l = MathUtilities.computelength(_delta);
						double sign;
						if (Math.abs(normal.getX()) > Math.abs(normal.getY())) {
							if (normal.getX() < 0) {
								sign = -Math.signum(_delta.getX());
							} else {
								sign = Math.signum(_delta.getX());
							}
						} else {
							if (normal.getY() < 0) {
								sign = -Math.signum(_delta.getY());
							} else {
								sign = Math.signum(_delta.getY());
							}
						}
						_delta.setLocation(normal.getX() * l * sign,
								normal.getY() * l * sign);
					}
					_segment.translateBy(_delta);

					// Same rebuild as for a knot drag, because both segment ends moved.
					activePolygon.calcNormals();
					activePolygon.calcBounds();
					activePolygon.centerAnchor();

					if (_splitKnot1 != null && _splitKnot2 != null) {
						checkForValidSplit(activePolygon);
					}
				} else {
					// Move the whole Polygon.
					final Point2D.Double wp = accessMapView().mapFromViewToWorld(
							_mouseAt, true);

					// No knot or segment is grabbed, so the drag moves the whole polygon to follow
					// the cursor.
					dragPolygon(activePolygon, wp);

					_polygonDragged = true;
				}

				repaintInstrument();
			}
		}
	}
	
	@Override
	public void draw(Graphics2D g2) {
		// Transform, stroke and color are saved here and restored before the snapping rings, which
		// are drawn in untranslated view space.
		AffineTransform at = g2.getTransform();
		Stroke s = g2.getStroke();
		Color c = g2.getColor();

		final Polygon polygon = getActivePolygon();
		if (null == polygon) {
			LoggingManager.warn(EditMode.class,
					"Left in Edit mode when active polygon is null");
			return;
		}
		
		drawPolygon(g2, _translucent, Color.BLACK, polygon);
		
		Point2D.Double t = polygon.getTranslation();
		Point2D.Double wt = accessMapView().mapFromWorldToPixel(t.getX(), t.getY());
		// From here on, drawing is offset by the polygon's translation in pixels, so knot and
		// segment points are drawn relative to it.
		g2.translate(wt.getX(), wt.getY());

		// Now draw any shapes that are supposed to translate/rotate/scale
		// along with the object
		_line.reset();

		if (_segment != null && _segment.isSegmentActive()) {
			g2.setStroke(_segmentStrokeActive);

			// Non-opaque segments get _activeSegmentOpaqueColor and opaque ones get
			// _activeSegmentHighlightColor.
			if (!_segment.isOpaque()) {
				g2.setColor(_activeSegmentOpaqueColor);
			} else {
				g2.setColor(_activeSegmentHighlightColor);
			}

			Point2D.Double ps = _segment.getSegStart().getPoint();
			Point2D.Double pe = _segment.getSegEnd().getPoint();

			_mp1.setLocation(ps.x, ps.y);
			Point2D.Double ls = accessMapView().mapFromWorldToView(_mp1);

			_mp2.setLocation(pe.x, pe.y);
			Point2D.Double le = accessMapView().mapFromWorldToView(_mp2);

			_line.moveTo(ls.x, ls.y);
			_line.lineTo(le.x, le.y);
			// Paints the shape.

			g2.draw(_line);
		}

		// Each knot is a kSize square centred on its view point. With kSize 7, hkSize is 3 by
		// integer division, so the box spans x-3 to x+4.
		LinkedList<Knot> knots = getActivePolygon().getKnots();
		int kSize = getActivePolygon().getKnotSize();
		// Half size of the Knot box, used to centre it on the point.
		int hkSize = kSize / 2;

		// Restores the original stroke, which the active-segment highlight may have replaced.
		g2.setStroke(s);
		for (final Knot k : knots) {
			Point2D.Double mK = k.getPoint();
			Point2D.Double vp = accessMapView().mapFromWorldToView(mK);

			if (k.isActive()) {
				g2.setPaint(_knotActiveColor);
				g2.fillRect((int) vp.x - hkSize, (int) vp.y - hkSize, kSize,
						kSize);
			} else {
				g2.setPaint(_knotColor);
				g2.fillRect((int) vp.x - hkSize, (int) vp.y - hkSize, kSize,
						kSize);
			}

			g2.setColor(_knotBorderColor);
			g2.drawRect((int) vp.x - hkSize, (int) vp.y - hkSize, kSize, kSize);
		}

		renderSplit(g2, kSize, hkSize);

		
		g2.setStroke(s);
		
			if (_normalLockTranslation) {
				renderNormals(g2);
			}

		Color darkAnts = _darkColor;
		Color lightAnts = _lightColor;

		// Edit-mode variants of the marching-ants colors are used while the polygon reports it is
		// in edit mode.
		if (getActivePolygon().isInEditMode()) {
			darkAnts = _darkColorEdit;
			lightAnts = _lightColorEdit;
		}

		drawPolygonBounds(g2, getActivePolygon(), darkAnts, lightAnts);

		g2.setTransform(at);
		g2.setStroke(s);
		g2.setColor(c);

		// Rings show only while the left button is held; a knot snap point takes precedence over
		// the grid ring.
		if (isLeftPressed()) {
			if (null != _snapToPoint) {
				drawSnappingRing(g2, accessMapView().mapFromWorldToView(
						_snapToPoint));
			} else if (_instrument.peekGridSnapping()) {
				drawGridSnappingRing(g2);
			}
		}

		super.draw(g2);
	}
	
	/**
	 * Draws a double-headed arrow through the active segment's midpoint along its normal. The
	 * shaft runs _normalMarkerScale view units each way, and each head is two lines from points
	 * set 0.08 sideways and 0.1 along the normal in world units.
	 */
	private void renderNormals(Graphics2D g2) {
		if (_segment != null) {
			Point2D.Double mid = _segment.peekMidPoint();
			Point2D.Double mMid = accessMapView().mapFromWorldToView(mid);

			Point2D normal = _segment.peekNormal();
			// The two perpendiculars of the normal, rotated a quarter turn each way, give the two
			// sides of each arrowhead.
			Point2D perp = new Point2D.Double(normal.getY(), -normal.getX());
			Point2D perp2 = new Point2D.Double(-normal.getY(), normal.getX());

			Point2D.Double p1 = new Point2D.Double(
					mid.getX() + perp.getX() * .08, mid.getY() + perp.getY()
							* .08);

			// Slide tip of line up past endpoint
			p1.setLocation(p1.getX() + normal.getX() * .1, p1.getY()
					+ normal.getY() * .1);
			Point2D.Double mP1 = accessMapView().mapFromWorldToView(p1);

			Point2D.Double p2 = new Point2D.Double(mid.getX() + perp2.getX()
					* .08, mid.getY() + perp2.getY() * .08);
			p2.setLocation(p2.getX() + normal.getX() * .1, p2.getY()
					+ normal.getY() * .1);
			Point2D.Double mP2 = accessMapView().mapFromWorldToView(p2);

			g2.setColor(Color.ORANGE);
			g2.setStroke(_normalLockStroke);
			Point2D tip = new Point2D.Double(mMid.getX() + normal.getX()
					* _normalMarkerScale, mMid.getY() + normal.getY()
					* _normalMarkerScale);
			Point2D ntip = new Point2D.Double(mMid.getX() + -normal.getX()
					* _normalMarkerScale, mMid.getY() + -normal.getY()
					* _normalMarkerScale);
			_line.reset();
			_line.moveTo(mMid.x, mMid.y);
			_line.lineTo(tip.getX(), tip.getY());
			g2.draw(_line);
			_line.reset();
			_line.moveTo(mMid.x, mMid.y);
			_line.lineTo(ntip.getX(), ntip.getY());
			g2.draw(_line);

			_line.reset();
			_line.moveTo(mP1.x, mP1.y);
			_line.lineTo(tip.getX(), tip.getY());
			g2.draw(_line);
			_line.reset();
			_line.moveTo(mP2.x, mP2.y);
			_line.lineTo(tip.getX(), tip.getY());
			g2.draw(_line);

			// The same head construction with the normal negated, for the arrowhead on the
			// opposite tip.
			p1 = new Point2D.Double(mid.getX() + perp.getX() * .08, mid.getY()
					+ perp.getY() * .08);

			// Slide tip of line up past endpoint
			p1.setLocation(p1.getX() + -normal.getX() * .1, p1.getY() + -normal.getY()
					* .1);
			mP1 = accessMapView().mapFromWorldToView(p1);

			p2 = new Point2D.Double(mid.getX() + perp2.getX() * .08, mid.getY()
					+ perp2.getY() * .08);
			p2.setLocation(p2.getX() + -normal.getX() * .1, p2.getY() + -normal.getY()
					* .1);
			mP2 = accessMapView().mapFromWorldToView(p2);

			_line.reset();
			_line.moveTo(mP1.x, mP1.y);
			_line.lineTo(ntip.getX(), ntip.getY());
			g2.draw(_line);
			_line.reset();
			_line.moveTo(mP2.x, mP2.y);
			_line.lineTo(ntip.getX(), ntip.getY());
			g2.draw(_line);
		}
	}

	private void renderSplit(Graphics2D g2, int kSize, int hkSize) {
		// Render the split knots as filled squares joined by the split line,
		// with a marker along the split line's normal.
		Point2D.Double vsk1 = null;
		if (_splitKnot1 != null) {
			Point2D.Double sk = _splitKnot1.getPoint();
			vsk1 = accessMapView().mapFromWorldToView(sk);
			g2.setPaint(_knotSplitColor);
			g2.fillRect((int) vsk1.x - hkSize, (int) vsk1.y - hkSize, kSize,
					kSize);
		}

		Point2D.Double vsk2 = null;
		if (_splitKnot2 != null) {
			Point2D.Double sk = _splitKnot2.getPoint();
			vsk2 = accessMapView().mapFromWorldToView(sk);
			g2.setPaint(_knotSplitColor);
			g2.fillRect((int) vsk2.x - hkSize, (int) vsk2.y - hkSize, kSize,
					kSize);
		}

		// The connecting line needs both marks. An invalid line is drawn red with the wider
		// _splitStroke; a valid one uses the split color with the current stroke.
		if (_splitKnot1 != null && _splitKnot2 != null) {
			_line.reset();
			_line.moveTo(vsk1.x, vsk1.y);
			_line.lineTo(vsk2.x, vsk2.y);

			if (_splitLineValid) {
				g2.setPaint(_knotSplitColor);
			} else {
				g2.setStroke(_splitStroke);
				g2.setPaint(Color.RED);
			}
			g2.draw(_line);

			// Draw the normal marker from the split line's midpoint.
			Point2D.Double sk = _splitKnot1.getPoint();
			// View positions are recomputed so the midpoint and normal can be found in view space;
			// this overwrites the shared _mp1 and _mp2 points.
			vsk1 = accessMapView().mapFromWorldToView(sk);
			Point2D.Double sk2 = _splitKnot2.getPoint();
			vsk2 = accessMapView().mapFromWorldToView(sk2);

			MathUtilities
					.findMidPointOfSegment(vsk1, vsk2, _mp1);
			// The segments midpoint

			MathUtilities.calcNormal(vsk1, vsk2, _mp2);
			// Normal of the segment

			if (_splitLineValid) {
				g2.setPaint(_knotSplitColor);
			} else {
				g2.setStroke(_splitStroke);
				g2.setPaint(Color.RED);
			}

			// Normal Line Stroke a Graphic
			g2.setStroke(_normalLockStroke);
			// Marker tip is the view midpoint plus the normal scaled by _normalMarkerScale.
			Point2D tip = new Point2D.Double(_mp1.getX() + _mp2.getX()
					* _normalMarkerScale, _mp1.getY() + _mp2.getY()
					* _normalMarkerScale);
			_line.reset();
			_line.moveTo(_mp1.x, _mp1.y);
			_line.lineTo(tip.getX(), tip.getY());
			g2.draw(_line);
		}
	}

	@Override
	public boolean action(KeyStroke key) {
		// Keys handled by the base class return true here; every branch below ends with false,
		// even when it handled the key.
		if (super.action(key)) {
			return true;
		}
		
		final DMMapModel map = accessMapView().accessMap();
		
		if (key.equals(HotKeys.ksEDIT_POLY)) {
			// Exit Edit mode
			setMode(_revertMode);
		} else if (key.equals(HotKeys.ksSPLIT_POLYGON)) {
			// A split needs two marked knots and a valid line. The new polygon copies the
			// original's position, group and lock, and gets the original's name plus "_split". It
			// is appended to the map's fog-of-war list, and then negative space is reset and the
			// console is told the map changed.
			if (_splitKnot1 != null && _splitKnot2 != null && _splitLineValid) {
				final Polygon activePolygon = getActivePolygon();

				Polygon newPolygon = activePolygon.splitPolygon(
						_splitKnot1, _splitKnot2, map);
				newPolygon.setPosition(activePolygon.getPosition());
				newPolygon.setName(activePolygon.getName() + "_split");

				// The new Polygon takes the original's Group and lock
				newPolygon.setGroup(activePolygon.getGroup());
				newPolygon.setTranslationLock(activePolygon.isTranslationLock());

				final LinkedList<Polygon> polygons = map.getFOWPolygons();
				polygons.addLast(newPolygon);
				map.resetNegativeSpace();

				_splitKnot1 = null;
				_splitKnot2 = null;

				_instrument._console.recognizeMapChanged(accessMapView());
				repaintMapView();
			}
			repaintInstrument();
		} else if (key.equals(HotKeys.ksNORMAL_LOCK)) {
			_normalLockTranslation = !_normalLockTranslation;
			repaintInstrument();
		} else if (key.equals(HotKeys.ksDELETE_KNOT)) {
			final Polygon activePolygon = getActivePolygon();

			// Refused when the polygon has 3 or fewer segments, so a triangle is left unchanged; a
			// 4-segment polygon can lose a knot.
			if (activePolygon.hasActiveSegment()
					&& activePolygon.getSegmentCount() > 3) {
				activePolygon.deleteActiveKnot();
				activePolygon.calcNormals();
				activePolygon.calcBounds();

				reset();

				repaintMapView();
			}
		} else if (key.equals(HotKeys.ksSPLIT_SEGMENT)) {
			if (getActivePolygon().getActiveSegment() != null) {
				getActivePolygon().splitActiveSegment(map);

				reset();

				repaintMapView();
			}
		} else if (key.equals(HotKeys.ksSPLIT_SEGMENT_AT)) {
			// Splits the active segment at the cursor's world position rather than at its middle.
			if (_segment != null && _segment.isSegmentActive()) {
				final Point2D.Double wCur = accessMapView().mapFromViewToWorld(
						_mouseAt, true);
				getActivePolygon().splitActiveSegmentAt(wCur, map);

				reset();

				repaintMapView();
			}
		} else if (key.equals(HotKeys.ksDELETE_SEGMENT)) {
			final Polygon activePolygon = getActivePolygon();
			final int count = activePolygon.getSegmentCount();

			if (activePolygon.hasActiveSegment() && count > 3) {
				activePolygon.deleteActiveSegment();
				activePolygon.calcNormals();
				activePolygon.calcBounds();

				reset();

				repaintMapView();
			}
		} else if (key.equals(HotKeys.ksEXTEND_SEGMENT)) {
			// Runs without checking for an active segment first, then rebuilds normals and bounds.
			getActivePolygon().extendActiveSegment(map);
			getActivePolygon().calcNormals();
			getActivePolygon().calcBounds();
			reset();
			repaintMapView();
		} else if (key.equals(HotKeys.ksPOLYGON_CHANGE_ORIENTATION)) {
			// The Q key toggles the active segment's opacity, which also decides its highlight
			// color in draw.
			if (_segment != null && _segment.isSegmentActive()) {
				getActivePolygon().toggleSegmentOpaque();
				reset();
				repaintMapView();
			}
		}
		return false;
	}

	/**
	 * The line is valid unless some segment crosses it, or its midpoint lies outside the polygon.
	 * Segments whose end points equal either split knot's point are skipped, since they always
	 * touch the line at that knot; lineIntersectsLine results 1 and 2 count as crossings.
	 */
	private void checkForValidSplit(Polygon polygon) {
		_splitLineValid = true;
		LinkedList<Segment> segments = polygon.getSegments();
		for (final Segment segment : segments) {
			final Knot ks = segment.getSegStart();
			final Knot ke = segment.getSegEnd();

			// Check if the split line intersects in the segment
			if (ks.getPoint().equals(_splitKnot1.getPoint())
					|| ks.getPoint().equals(_splitKnot2.getPoint())
					|| ke.getPoint().equals(_splitKnot1.getPoint())
					|| ke.getPoint().equals(_splitKnot2.getPoint())) {
				continue;
			}
			final int intersect = MathUtilities.lineIntersectsLine(
					ks.getPoint(), ke.getPoint(), _splitKnot1.getPoint(),
					_splitKnot2.getPoint());
			if (intersect == 1
					|| intersect == 2) {
				_splitLineValid = false;
				break;
			}
		}

		// Check that the midpoint of the proposed line lies in the shape
		if (_splitLineValid) {
			MathUtilities.findMidPointOfSegment(_splitKnot1.getPoint(),
					_splitKnot2.getPoint(), _mp1);
			// The segments midpoint

			if (!polygon.isPointInPolygonLocalSpace(_mp1.x, _mp1.y)) {
				_splitLineValid = false;
			}
		}
	}

	@Override
	public String getName() {
		return "Edit";
	}

	@Override
	protected ModeBase defineRedundantAssignmentMode() {
		// sends the user to Manipulate mode when they request this mode again
		return _instrument.getManipulateMode();
	}

	/**
	 * Sets the mode that the E key returns to.
	 */
	void pokeRevertMode(ModeBase mode) {
		this._revertMode = mode;
	}
}
