package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.Segment;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.Named;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
*
*        This class defines operating constants and methods for drawing shapes.
*
*/
public abstract class ModeBase implements Named {
    private static final Logger lg = Logger.getLogger(ModeBase.class);

    private static final int MAX_SIZE = 100;

    //active knot (point) color
    protected static final Color _knotActiveColor = new Color(0.1F, 0.9F, 0.1F);
    //knot (point) color
    protected static final Color _knotColor = new Color(0.5F, 0.5F, 0.5F);
    //split knot color
    protected static final Color _knotSplitColor = new Color(0.2f, 0.2f, 1F);
    //white border surrounding knot points
    protected static final Color _knotBorderColor = new Color(1F, 1F, 1F);
    //shape created from polygon knot points
    protected static final Color _knotPotentialColor = new Color(0.5F, 0.5F, 0.5F, 0.2F);
    //currently selected line segment forming the active polygon 
    protected static final Color _activeSegmentHighlightColor = new Color(1.0F, 1.0F, 0.75F);
    //opaque version of currently selected line segment forming active polygon
    protected static final Color _activeSegmentOpaqueColor = new Color(1.0F, 0.5F, 1.0F);
    //segment forming an invalid line
    protected static final Color _invalidSegmentHighlightColor = new Color(1.0F, 0.2F, 0.2F);
    //indicates active polygon is being dragged
    protected boolean _polygonDragged = false;
    //indicates drag op occurred since button press
    protected boolean _draggedOccurred = false;
    /**
     * World-space movement between the last two drag events. It stays null until the first
     * mouseDrag, so anything reading it must run after one.
     */
    protected Point2D.Double _delta;
    //current position of the mouse
    protected Point _mouseAt = new Point(0, 0);
    //indicates previous mouse position
    protected Point _prevMouseAt = new Point(0, 0);
    //point at which mouse is pressed
    protected Point _mousePressAt = new Point(0, 0);
    //world space coordinates of mouse
    protected Point2D.Double _wMouseAt = new Point2D.Double();
    //previous mouse position in world space
    protected Point2D.Double _wPreviousMouseAt = new Point2D.Double(0, 0);

    private boolean _isLeftPressed = false;

    private boolean _isRightPressed = false;
    //boolean indicating if multi-selection drag box is currently being drawn
    protected boolean _multiSelectDragInProgress = false;
    //boolean indicating whether action takes place within boundaries of single polygon
    protected boolean _inPolygon = false;
    //hot (selected) knot
    protected Knot _knot = null;
    //hot (selected) segment (line between two knots of the same poly)
    protected Segment _segment = null;

    protected BasicStroke _normalLockStroke = new BasicStroke(2F);

    //scale factor for marker
    protected float _normalMarkerScale = 20F;
    //snapping-related values
    protected static final double NEARBY_THRESHHOLD = 0.2;
    /**
     * Nearest grid corner from the last snap lookup; drawGridSnappingRing draws at it.
     */
    protected Point2D.Double _corner = new Point2D.Double();
    protected Point2D.Double _location = new Point2D.Double();
    @SuppressWarnings("unused")
    protected Knot _rangeKnot = null;
    @SuppressWarnings("unused")
    protected Polygon _rangePolygon = null;
    /**
     * Unit placeholder until drawGridSnappingRing builds one for the current zoom.
     */
    protected Shape _cornerRing = new Ellipse2D.Double(0, 0, 1.0, 1.0);

    //Various colors for polygon/shape-anter drawing in its different incarnations
    protected Color _darkAntColor = new Color(0.0F, 0.0F, 0.0F, 0.8F);
    protected Color _lightAntColor = new Color(1.0F, 1.0F, 1.0F, 0.8F);
    //Color used when in editing mode
    protected Color _darkColorEdit = new Color(0.5F, 0.5F, 0.5F, 0.2F);
    //Color used when polygon not being edited
    protected Color _darkColor = new Color(0.5F, 0.5F, 0.5F, 0.8F);
    //Light color of active polygon's shape while editing
    protected Color _lightColorEdit = new Color(1F, 1F, 1F, 0.2F);
    //Light color of dashed ant trail
    protected Color _lightColor = new Color(1F, 1F, 1F, 0.8F);

    //Color when polygon translation is locked
    protected Color _darkLockColor = new Color(1.0F, 0.2F, 0.2F, 0.2F);
    //Light color of dashed ant trail when translation locked
    protected Color _lightLockColor = new Color(1.0F, 0.2F, 0.2F, 0.8F);

    //Snap colors
    protected Color _darkSnapColor = new Color(0.2F, 0.2F, 1.0F, 0.2F);
    protected Color _lightSnapColor = new Color(0.2F, 0.2F, 1.0F, 0.8F);

    //dotted outline indicating multiple local polygons have been selected for dragging/movement
    protected Rectangle2D.Float _multiSelectBox = null;
    //Total outline box enveloping all the selected polygons
    protected Rectangle2D.Float _totalBounds = new Rectangle2D.Float();
    //Current point under multi-select
    protected Point2D.Double _multiSelectPoint = new Point2D.Double();

    protected Rectangle2D.Float _tempRect = new Rectangle2D.Float();
    //Useful for debugging
    protected Rectangle2D.Float _debugRect = new Rectangle2D.Float();

    protected static final GeneralPath _line = new GeneralPath();

    //Reusable path for drawn shapes
    protected GeneralPath _shape = new GeneralPath();
    //Reusable points for coordinate conversion
    protected static final Point2D.Double _mp1 = new Point2D.Double();
    protected static final Point2D.Double _mp2 = new Point2D.Double();

    //translucent orange overlay
    protected Color _translucent = new Color(1F, 0.75F, 0F, 0.2F);

    //Used for polygon hit detection
    protected FullCheck _fullSpatialCheck = new FullCheck();
    protected BBoxExpandedCheck _bBoxExpandedSpatialCheck = new BBoxExpandedCheck();

    @Deprecated
    protected LinkedList<Polygon> _potentialPolygons = new LinkedList<>();

    /**
     * Every non-null result of findNearbyKnot is this same object, so a caller that keeps the
     * point past the next lookup must copy it.
     */
    private final Point2D.Double _nearbyCache = new Point2D.Double();// Reused result holder for nearby knot lookups.

    protected final MapInstrument_FogOfWar _instrument;

    public ModeBase(MapInstrument_FogOfWar instrument) {
        _instrument = instrument;
        //Turn off the ping state
        if (Rules.getInstance().getAbstractApp().accessMainView() != null) {
            Rules.getInstance().getAbstractApp().accessMainView().accessTopRight().setPingState(false);
        }
    }

    //--------------- Methods that, by-and-large, receive minimal adjustment from subclasses---------------

    /**
     * Gather the HTML to populate a Mode in the Dropbar,
     * allowing subclasses to supply special elements
     * via {@link #defineAdditionalDetail()}
     * and {@link #finishShowDropbarMessage(HTMLBuilder)}.
     */
    public final String getShowDropbarMessage() {
        HTMLBuilder html = new HTMLBuilder();
        html.bold(getHideDropbarMessage());
        String additionalDetail = defineAdditionalDetail();
        // A null detail adds nothing, not even the separator.
        if (null != additionalDetail)
            html.append(" - ").append(additionalDetail);
        html.br();

        finishShowDropbarMessage(html);

        return html.conclude();
    }

    @SuppressWarnings("SameReturnValue")
    protected String defineAdditionalDetail() {
        return null;
    }

    abstract protected void finishShowDropbarMessage(HTMLBuilder html);

    public final String getHideDropbarMessage() {
        return getName() + " Mode";
    }

    /**
     * When the class extending this is initiated,
     * set the pixels per grid box to 0
     * so the cached snapping ring is rebuilt.
     */
    public void enter() {
        _instrument._pixelsPerCell = 0;
        repaintInstrument();
    }

    public void exit() {
        // Optional - Subclasses may override.
    }

    /**
     * @see #resume()
     */
    public void pause() {
        // Optional - Subclasses may override.
    }

    /**
     * @see #pause()
     */
    public void resume() {
        // Optional - Subclasses may override.
    }

    protected final DMMapView accessMapView() {
        return (DMMapView) _instrument.accessMapView();
    }

    protected final Polygon getActivePolygon() {
        return _instrument.getActivePolygon();
    }

    //------------------------------ Compound drawing method    ------------------------------------
    //Draws items via the graphics2D library

    /**
     * Draw invisible Fog polygons and the selection outline thereof.
     */
    public void draw(Graphics2D g2) {
        DMMapView mapView = accessMapView();

        GenericMapModel map = mapView.accessMap();
        LinkedList<Polygon> polys = ((DMMapModel) map).getFOWPolygons();

        // If the list of polygons is empty, do not bother
        //		drawing anything.
        if (polys.size() == 0) {
            return;
        }

        //First, draw all of the polygons that are not currently visible.
        for (Polygon polygon : polys) {
            // Only hidden polygons that are not being edited are filled here, before any outlines,
            // so the selection bounds drawn below sit on top.
            if (!polygon.isVisible() && !polygon.isInEditMode()) {
                drawPolygon(g2, D20LF.C.Map.invisible(), polygon.getFill(), polygon);
            }
        }

        //Set default color to ant trail
        Color darkAnts = _darkColor;
        Color lightAnts = _lightColor;

        //Then, if we are dealing with only one active polygon
        if (_instrument.isSinglePolygonSelected()) {
            // p is dereferenced without a null check, so this branch relies on an active polygon
            // existing whenever exactly one is selected. Edit mode takes precedence over
            // translation lock for the colors.
            Polygon p = getActivePolygon();

            /*
                If it's in edit mode, make the
                ant trails "lighter"
            */
            if (p.isInEditMode()) {
                darkAnts = _darkColorEdit;
                lightAnts = _lightColorEdit;
            }
            /*
                Otherwise, if translation locked,
                switch ant colors
            */
            else if (p.isTranslationLock()) {
                darkAnts = _darkLockColor;
                lightAnts = _lightLockColor;
            }

            Point2D.Double t = p.getTranslation();
            // The translation is converted with mapFromWorldToPixel and handed to drawBounds,
            // which shifts the graphics by it while painting the view-space bounds.
            Point2D.Double wt = mapView.mapFromWorldToPixel(t.getX(), t.getY());
            drawPolygonBounds(g2, p, darkAnts, lightAnts, wt);
        }
        //For each polygon in the selection, draw bounds...
        else {
            // With several selected, edit mode plays no part; each polygon gets lock or normal
            // colors on its own.
            for (Polygon p : _instrument.accessSelection().access()) {
                Point2D.Double t = p.getTranslation();
                Point2D.Double wt = mapView.mapFromWorldToPixel(t.getX(), t.getY());

                /* 
                    Set correct colors based on translation lock
                */
                //If selected polygon locked in place
                if (p.isTranslationLock()) {
                    darkAnts = _darkLockColor;
                    lightAnts = _lightLockColor;
                }
                //Otherwise, act normal
                else {
                    darkAnts = _darkColor;
                    lightAnts = _lightColor;
                }

                drawPolygonBounds(g2, p, darkAnts, lightAnts, wt);
            }
        }
    }

    //-----------------------------    KEYBOARD ACTION REACTION -----------------------------------------		

    /**
     * @return true to allow event to propagate parent {@link MapInstrument_FogOfWar},
     * otherwise it will be consumed.
     */
    public boolean action(KeyStroke key) {
        // Only the grid-snapping toggle returns true; every other branch, including unrecognised
        // keys, returns false.
        if (key.equals(HotKeys.ksSNAPPING_ENABLE) || key.equals(HotKeys.ksSNAPPING_ENABLE_2)) {
            // Toggle grid snapping
            boolean snap = !_instrument.peekGridSnapping();
            _instrument.pokeGridSnapping(snap);
            _instrument._console.pokeSnapping(snap);
            return true;
        }
        else if (key.equals(HotKeys.ksTOGGLE_KNOTSNAPPING)) {
            // doClick fires the toggle's action listeners as a user click would, so the console
            // does the switching.
            _instrument._console.peekKnotSnapToggle().doClick();
        }
        // Toggle showing the polygon label
        // -- ONLY UPDATES CURRENT SELECTION
        else if (key.equals(HotKeys.ksTOGGLE_LABEL)) {
            // Each selected polygon flips on its own, so a mixed selection stays mixed.
            _instrument.accessSelection().access().forEach(p -> p.setShowLabel(!p.isShowLabel()));
        }
        // Toggle showing label to non-DMs
        else if (key.equals(HotKeys.ksTOGGLE_PUBLIC)) {
            _instrument.accessSelection().access().forEach(p -> p.setPublicLabel(!p.isPublicLabel()));
        }
        return false;
    }


    //----------------------------- Mouse/keyboard handling -----------------------------------------------

    /**
     * By default, this does nothing.
     * <br><br>
     * <b>Mode Tip:</b>
     * If necessary, the Mode should override and customize the scenario
     * for responding to mouse-wheel actions.
     *
     * @param mwe The {@link MouseWheelEvent} triggering this periodically
     */
    public void mouseWheel(MouseWheelEvent mwe) {
        // Optional - Subclasses may override.
    }

    /**
     * Set the current mouse position to the point
     * defined by {@link MouseEvent#getPoint()} for
     * reference in other methods.
     */
    public void mouseMove(MouseEvent me) {
        _mouseAt = me.getPoint();
    }

    /**
     * Updates the position of the mouse from parent {@link MapInstrument_FogOfWar#mouseDrag(MouseEvent)}.
     * Distance of motion is recorded as the mouse's movement.
     */
    public void mouseDrag(MouseEvent me) {
        _wMouseAt = accessMapView().mapFromViewToWorld(me, true);

        // The delta is taken against the previous world point before that point is overwritten
        // below; swapping these steps would make every delta zero. The first drag after leftPress
        // measures from the press point.
        _delta = new Point2D.Double((_wMouseAt.x - _wPreviousMouseAt.x), (_wMouseAt.y - _wPreviousMouseAt.y));

        _mouseAt = me.getPoint();

        // Save the updated mouse coordinates.
        _wPreviousMouseAt.setLocation(_wMouseAt);
        _prevMouseAt.setLocation(_mouseAt);

        // This flag is set here but cleared only by rightRelease, not by leftRelease or reset.
        if (_delta.getX() != 0 || _delta.getY() != 0) {
            _draggedOccurred = true;
        }
    }

    /**
     * Stores the left mouse-button's press state and the
     * position of the mouse from parent {@link MapInstrument_FogOfWar#mousePress(MouseEvent)}.
     */
    public void leftPress(MouseEvent me) {
        _isLeftPressed = true;

        _mouseAt = me.getPoint();

        _mousePressAt.setLocation(_mouseAt);

        // Seeds the previous world point so the first drag's delta is measured from where the
        // button went down. This replaces the object, so earlier references to _wPreviousMouseAt
        // no longer follow it.
        _wPreviousMouseAt = accessMapView().mapFromViewToWorld(_mouseAt.x, _mouseAt.y, true);
    }

    /**
     * Update the left mouse-button's press state as "false" and
     * invoke {@link #reset()}.
     */
    public void leftRelease(MouseEvent me) {
        _isLeftPressed = false;
        reset();
    }

    /**
     * Update the right mouse-button's press state as "true".
     */
    public void rightPress(MouseEvent me) {
        _isRightPressed = true;
    }

    /**
     * Update the right mouse-button's press state as "false".
     */
    public void rightRelease(MouseEvent me) {
        _isRightPressed = false;
        // Right release is the only place _draggedOccurred is cleared, so a drag is remembered
        // across a left release until then.
        _draggedOccurred = false;
    }

    /**
     * Reset state vars related to being in a polygon, mouse drag,
     * active knot, and active segment.
     */
    @SuppressWarnings("WeakerAccess")
    protected void reset() {
        // _draggedOccurred and _polygonDragged are left alone here.
        _inPolygon = false;
        _instrument._mouseDragged = false;
        _knot = null;
        _segment = null;
    }

    //------------------------------------ Brush size and shown cursor, etc. -------- --------------------------

    /**
     * <b>Mode Tip:</b>
     * If necessary, the Mode should override and customize the scenario.
     */
    public void refresh() {
        // Optional - Subclasses may override.
    }

    /**
     * Sets total-bounds to produce a rectangle
     * with zero breadth or height.
     */
    public void clearSelectionBounds() {
        _totalBounds.setFrame(0, 0, 0, 0);
    }

    /**
     * Check-points under the mouse.
     */
    protected void checkUnderMouse(Point2D point) {
        // With no active polygon nothing is cleared, and _knot and _segment keep their previous
        // values.
        if (getActivePolygon() != null) {
            Polygon activePoly = getActivePolygon();

            if (activePoly.isInEditMode()) {
                double ppc = accessMapView().accessState().getPixelsPerCell();
                // A knot under the cursor takes precedence, and segments are looked up only when
                // no knot is hit, using the same pixels-per-cell tolerance.
                _knot = activePoly.getKnotUnderCursor(point, ppc);

                //If there is no knot under the cursor
                if (_knot == null) {
                    //Clear the active knot
                    activePoly.clearAllKnots();

                    //And get the active segment
                    _segment = activePoly.getSegmentUnderCursor(point, ppc);

                    activePoly.setActiveSegment(_segment);

                    //Mark the active polygon's active segment if it exists
                    if (_segment != null) {
                        // Marks are cleared before marking, so at most one segment is marked
                        // active.
                        activePoly.resetSegmentMarks();
                        _segment.markSegmentActive(true);
                    }
                    //Or, reset the segment marker
                    else {
                        activePoly.resetSegmentMarks();
                    }
                } else {
                    //Clear the active segment
                    activePoly.resetSegmentMarks();

                    //Reset all knots except the one represented by "knot"
                    activePoly.clearAllKnots();
                    // Clearing first leaves exactly one active knot.
                    activePoly.activateKnot(_knot);
                }
            }
            //If not in edit mode
            else {
                //Clear the active knots
                activePoly.clearAllKnots();
                // Outside edit mode, knot and segment state are cleared both on the polygon and in
                // this mode.
                activePoly.resetSegmentMarks();

                _knot = null;
                _segment = null;
            }
        }
    }

    /**
     * Sets <code>location</code> to the nearest grid corner if it lies
     * within <code>range</code> of the given point, otherwise to the point itself.
     */
    protected void getLocationByDistanceInWorld(double range, Point2D.Double wPoint, Point2D.Double location) {
        // Update _corner with the nearest grid corner.
        updateCornerInWorld(wPoint, _corner);

        // This also leaves _corner holding the nearest corner, which drawGridSnappingRing reads.
        // With range 0.2, (3.1, 2.1) is about 0.14 from (3, 2) and snaps there, while (3.3, 2.0)
        // is 0.3 away and is kept as is.
        double distance = MathUtilities.distanceBetweenTwoPoints(_corner, wPoint);

        if (distance <= range) {
            location.setLocation(_corner);
        } else {
            location.setLocation(wPoint);
        }
    }

    /**
     * Update given corner to the grid corner nearest
     * to <code>wPoint</code> in world coords.
     */
    protected void updateCornerInWorld(Point2D.Double wPoint, Point2D.Double corner) {
        // Start with the upper left corner.
        corner.setLocation(Math.floor(wPoint.x), Math.floor(wPoint.y));

        //Shift corner point as necessary to snap properly
        double hx = corner.x + 0.5;
        double hy = corner.y + 0.5;

        // Each cell is split into quarters at its midpoints, and the point snaps to the corner of
        // its quarter; a point exactly on a midpoint goes to the higher corner. For example, (3.7,
        // 2.2) floors to (3, 2); x >= 3.5 and y < 2.5 is Area B, giving (4, 2). Floor also handles
        // negatives: (-0.3, -0.8) floors to (-1, -1), falls in Area B and gives (0, -1).
        if (wPoint.x < hx && wPoint.y < hy) {    //Area A
            // Keep the upper left corner.
        } else if (wPoint.x >= hx && wPoint.y < hy) {    //Area B
            corner.setLocation(corner.x + 1, corner.y);
        } else if (wPoint.x < hx && wPoint.y >= hy) {    //Area C
            corner.setLocation(corner.x, corner.y + 1);
        } else if (wPoint.x >= hx && wPoint.y >= hy) {    //Area D
            corner.setLocation(corner.x + 1, corner.y + 1);
        }
    }

    /**
     * Rounds given point's world coords. down to the
     * next lower whole coords.
     *
     * @return the resultant point <code>wPoint</code>.
     */
    protected Point2D.Double getUpperLeftCornerInWorld(Point2D.Double wPoint) {
        // Overwrites the argument and returns it. Floor, not truncation toward zero: (-0.5, 2.9)
        // becomes (-1, 2).
        wPoint.setLocation(Math.floor(wPoint.x), Math.floor(wPoint.y));

        return wPoint;
    }

    /**
     * Uses {@link #getUpperLeftCornerInWorld(Point2D.Double)} to gather
     * the resulting truncated point after first converting
     * <code>point</code> to its world coords.
     */
    protected Point2D.Double getUpperLeftCornerInWorld(Point point) {
        Point2D.Double wp = accessMapView().mapFromViewToWorld(point.x, point.y, true);
        return getUpperLeftCornerInWorld(wp);
    }

    /**
     * Uses {@link #getUpperLeftCornerInWorld(Point2D.Double)} to gather
     * the resulting truncated point and converts to the view.
     *
     * @see #getUpperLeftCornerInWorld(Point2D.Double)
     * @see DMMapView#mapFromWorldToView(Point2D.Double)
     */
    @SuppressWarnings("unused")
    protected Point2D.Double getUpperLeftCornerInView(Point2D.Double wPoint) {
        // The caller's point is overwritten with the floored world point.
        wPoint = getUpperLeftCornerInWorld(wPoint);
        return accessMapView().mapFromWorldToView(wPoint);
    }

    /**
     * Converts <code>point</code> to world coords, truncates it
     * and converts back to the view.
     *
     * @see #getUpperLeftCornerInWorld(Point2D.Double)
     */
    @SuppressWarnings("unused")
    protected Point2D.Double getUpperLeftCornerInView(Point point) {
        Point2D.Double wp = accessMapView().mapFromViewToWorld(point.x, point.y, true);
        wp = getUpperLeftCornerInWorld(wp);

        return accessMapView().mapFromWorldToView(wp);
    }

    /**
     * Drag polygon by delta of the horizontal/vertical motion of the mouse,
     * or, with grid snapping, place it at the grid corner nearest <code>target</code>.
     * <br><br>
     * <b>Mode Tip:</b>
     * To drag all selected polygons, use {@link #dragPolygons(List, Point2D.Double)}.
     *
     * @see #dragPolygons(List, Point2D.Double)
     */
    protected void dragPolygon(Polygon poly, Point2D.Double target) {
        //If in selection...
        if (_inPolygon) {
            //Mark polygon as being translated
            poly.beingTranslated(true);

            //And if snapping enabled...
            if (_instrument.peekGridSnapping()) {
                getLocationByDistanceInWorld(NEARBY_THRESHHOLD, target, _location);

                // Snap polygon to the nearest corner
                Point2D.Double at = new Point2D.Double();
                // Nothing moves unless a preceding findPolygon call left _inPolygon true, and
                // without snapping _delta must already be set by mouseDrag. With snapping, the
                // polygon is placed at the grid corner nearest target, an absolute position that
                // ignores the mouse delta. For example, target (5.6, 1.4) puts it at (6, 1).
                updateCornerInWorld(target, at);

                poly.setPosition(at);
            } else {
                //Otherwise, just translate as normal
                poly.translateBy(_delta.x, _delta.y);
            }
        }
    }

    /**
     * Translates all given polygons that are not translation-locked by the mouse delta.
     * <br><br>
     * <b>Mode Tip:</b>
     * To drag only one polygon, use {@link #dragPolygon(Polygon, Point2D.Double)}.
     */
    @SuppressWarnings("SameParameterValue")
    protected Point2D.Double dragPolygons(List<Polygon> polygons, Point2D.Double target) {
        // p1 and p2 come from the instrument and are overwritten on each call; p1 takes a copy of
        // _delta. Translation-locked polygons are skipped in either branch.
        final Point2D.Double p1 = _instrument.p1();
        final Point2D.Double p2 = _instrument.p2();
        p1.setLocation(_delta);
        p2.setLocation(0, 0);

        //Check first to see if grid snapping enabled
        if (_instrument.peekGridSnapping()) {
            //For each selected polygon, if it is not translation-locked, translate it
            for (Polygon poly : polygons) {
                // If the polygon is not locked, translate it by delta amount.
                if (!poly.isTranslationLock()) {
                    poly.translateBy(p1);
                }
            }
        } else {
            //Otherwise, translate all selected polygons as normal
            for (Polygon poly : polygons) {
                if (!poly.isTranslationLock()) {
                    poly.translateBy(p1);
                }
            }
        }

        // The returned point belongs to the instrument and is overwritten by the next call.
        return p2;
    }

    /**
     * Checks <code>x</code> and <code>y</code> for containment within
     * a {@link Polygon} in view space via the provided
     * {@link ISpatialCheck}.
     *
     * @see #findPolygonByWorld(Point2D.Double, ISpatialCheck)
     * @see #findPolygons(int, int, ISpatialCheck)
     */
    protected final Polygon findPolygon(int x, int y, ISpatialCheck spatial) {
        final Point2D.Double wp = accessMapView().mapFromViewToWorld(x, y, true);
        return findPolygonByWorld(wp, spatial);
    }

    /**
     * Checks <code>wp</code> (the world space point) for containment
     * within a {@link Polygon} via the provided
     * {@link ISpatialCheck}, while also updating {@link #_inPolygon}
     * based on the results.
     *
     * @see #findPolygon(int, int, ISpatialCheck)
     * @see #findPolygonsByWorld(Point2D.Double, ISpatialCheck)
     * @see #_inPolygon
     */
    //Get polygon that matches point
    protected final Polygon findPolygonByWorld(Point2D.Double wp, ISpatialCheck spatial) {
        DMMapView mapView = accessMapView();

        final GenericMapModel map = mapView.accessMap();
        final LinkedList<Polygon> polys = ((DMMapModel) map).getFOWPolygons();

        //If there are no polygons, leave
        if (polys.size() == 0) {
            return null;
        }

        // The first polygon in map-list order that passes the check wins, so overlapping polygons
        // resolve to the earlier one. On an empty list the method returns before touching
        // _inPolygon, which keeps its previous value; otherwise _inPolygon ends true exactly when
        // a polygon is returned.
        Polygon p = null;

        //Loop through the polygons, looking for the one under the cursor
        for (Polygon polygon : polys) {
            //Check to see if point inside polygon
            _inPolygon = spatial.inPolygon(polygon, wp.x, wp.y);
            if (_inPolygon) {
                p = polygon;
                break;
            }
        }//end for polygon

        return p;
    }

    /**
     * Checks <code>x</code> and <code>y</code> in view space for containment within
     * {@link Polygon}s using the provided
     * {@link ISpatialCheck}.
     *
     * @see #findPolygonsByWorld(Point2D.Double, ISpatialCheck)
     * @see #findPolygonByWorld(Point2D.Double, ISpatialCheck)
     */
    protected final List<Polygon> findPolygons(int x, int y, ISpatialCheck spatial) {
        final Point2D.Double wp = accessMapView().mapFromViewToWorld(x, y, true);
        return findPolygonsByWorld(wp, spatial);
    }

    /**
     * Collects all {@link Polygon}s containing <code>wp</code> (the world space point)
     * using the provided {@link ISpatialCheck} while also updating
     * {@link #_inPolygon} based on the results.
     *
     * @see #findPolygons(int, int, ISpatialCheck)
     * @see #findPolygonByWorld(Point2D.Double, ISpatialCheck)
     * @see #_inPolygon
     */
    protected final List<Polygon> findPolygonsByWorld(Point2D.Double wp, ISpatialCheck spatial) {
        DMMapView mapView = accessMapView();

        final GenericMapModel map = mapView.accessMap();
        final LinkedList<Polygon> polys = ((DMMapModel) map).getFOWPolygons();

        //Loop through the polygons, looking for any under the cursor
        LinkedList<Polygon> hits = new LinkedList<>();
        for (Polygon polygon : polys) {
            //Check to see if point inside polygon
            boolean inPolygon = spatial.inPolygon(polygon, wp.x, wp.y);
            if (inPolygon)
                hits.add(polygon);
        }//end for polygon

        // Unlike findPolygonByWorld, _inPolygon is set even when the map has no polygons, in which
        // case it becomes false. Hits keep map-list order.
        _inPolygon = !hits.isEmpty();

        return hits;
    }


    //---------------- Light search methods -----------------

    /**
     * Finds the {@link Light} whose control zone contains
     * <code>x</code> and <code>y</code> in view space.
     *
     * @param x        view space x-coord
     * @param y        view space y-coord
     * @param dmMapView map view holding the lights
     * @return the first matching light, or <code>null</code>
     */
    public static Light findLight(final int x, final int y, DMMapView dmMapView) {
        final Point2D.Double wp = dmMapView.mapFromViewToWorld(x, y, true);
        return findLightByWorld(wp, dmMapView);
    }

    public static Light findLightByWorld(Point2D.Double wp, DMMapView mapView) {
        final GenericMapModel map = mapView.accessMap();
        final LinkedList<Light> lights = ((DMMapModel) map).getLights();

        //If there are no lights, leave
        if (lights.size() == 0) {
            return null;
        }

        // Returns the first light in map-list order whose control zone holds the point.
        Light l = null;

        //Loop through the lights, looking for the one under the cursor
        for (Light light : lights) {
            boolean inLight = light.isPointInLightsControlZone(wp, mapView);

            //If the cursor is within the light, return it
            if (inLight) {
                l = light;
                break;
            }
        }//end for light

        return l;
    }

    //-------------------------------- Shape related methods ---------------------------------------------

    /**
     * Draw polygon using the provided <b><code>g2</code></b> parameters,
     * translated by the polygon's translation, then restore the
     * graphics transform.
     */
    protected void drawPolygon(Graphics2D g2, Color fillColor, Color drawColor, Polygon polygon) {
        //Get the segments for the active polygon
        LinkedList<Segment> segments = polygon.getSegments();

        //Save the current transform
        AffineTransform at = g2.getTransform();
        Point2D.Double t = polygon.getTranslation();
        Point2D.Double wt = accessMapView().mapFromWorldToPixel(t.getX(), t.getY());
        g2.translate(wt.getX(), wt.getY());

        //Draw the segments
        drawSegments(g2, fillColor, drawColor, segments);

        //Reset the view position (inverse move)
        g2.setTransform(at);
    }

    /**
     * Draw just the edges of the supplied knots.
     * Note that the graphics transform is left translated.
     *
     * @param translation in world space
     * @param knots       {@link LinkedList} of {@link Knot}s
     */
    protected void drawOutlinedPolygon(Graphics2D g2, Point2D.Double translation, LinkedList<Knot> knots) {
        Point2D.Double wt = accessMapView().mapFromWorldToPixel(translation.x, translation.y);
        g2.translate(wt.getX(), wt.getY());

        //If there are knots
        if (knots != null && !knots.isEmpty()) {
            //Load the knots into a general path
            setShapeUsingKnots(knots, _shape);

            // Color and stroke are left as set here. When knots is null or empty nothing is drawn,
            // but the translation above is still applied.
            g2.setColor(_darkColor);
            g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
            g2.draw(_shape);

            g2.setColor(_lightColor);
            g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
            g2.draw(_shape);
        }
    }

    /**
     * Gather {@link Polygon#getBounds()} of provided <code>activePolygon</code>
     * and draw it using the provided <b><code>g2</code></b> parameters.
     *
     * @see Polygon#getBounds()
     * @see #drawPolygonBounds(Graphics2D, Polygon, Color, Color)
     * @see #drawBounds(Graphics2D, Rectangle2D, Color, Color, Point2D.Double)
     */
    @SuppressWarnings("SameParameterValue")
    protected void drawPolygonBounds(Graphics2D g2, Polygon activePolygon, Color darkAnts, Color lightAnts, Point2D.Double translation) {
        // Cloned because mapBoundsFromWorldToView rewrites the rectangle in place, which would
        // otherwise alter the object getBounds returned.
        Rectangle2D bounds = (Rectangle2D) activePolygon.getBounds().clone();

        //move box from world to view
        accessMapView().peekShadows().mapBoundsFromWorldToView(bounds);

        drawBounds(g2, bounds, darkAnts, lightAnts, translation);
    }

    /**
     * @see #drawPolygonBounds(Graphics2D, Polygon, Color, Color, Point2D.Double)
     */
    protected void drawPolygonBounds(Graphics2D g2, Polygon activePolygon, Color darkAnts, Color lightAnts) {
        drawPolygonBounds(g2, activePolygon, darkAnts, lightAnts, null);
    }

    /**
     * Draws simple marching-ants from provided bounds,
     * optionally moving relative to the supplied <code>translation</code>.
     * This method does <i>not</i> need a {@link Polygon} reference.
     * To paint a single polygon's bounds, use {@link #drawPolygonBounds(Graphics2D, Polygon, Color, Color)}.
     * <br><br>
     * If <code>translation</code> is
     * provided, the graphics context is temporarily translated
     * by the given point before painting and then reset.
     */
    protected void drawBounds(Graphics2D g2, Rectangle2D bounds, Color darkAnts, Color lightAnts, Point2D.Double translation) {
        //Save the current transform
        AffineTransform at = null;
        //Adjust polygon bounds (translation, for shapes moved from original point)
        if (translation != null) {
            // The transform is saved and restored only when a translation is given; color and
            // stroke are always restored.
            at = g2.getTransform();
            g2.translate(translation.getX(), translation.getY());
        }

        final Color c = g2.getColor();
        final Stroke s = g2.getStroke();
        float[] DASH_PATTERN = new float[]{10.0F, 10.0F, 10.0F, 10.0F};

        //Draws dark ant trail
        g2.setColor(darkAnts);
        // The wide dark stroke goes first and the light second stroke follows over the same
        // rectangle, giving the two-tone ant trail.
        g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
        g2.draw(bounds);

        //Draws light dashes within dark ant trails
        g2.setColor(lightAnts);
        g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
        g2.draw(bounds);

        g2.setStroke(s);
        g2.setColor(c);

        /* Reset the view back to its previous state
           Inverse of move applied earlier */
        if (translation != null)
            g2.setTransform(at);
    }

    //------------------------------------- General shape related items ------------------------

    protected void drawSegments(Graphics2D g2, Color fillColor, Color drawColor, LinkedList<Segment> segments) {
        //Get the first segment
        Segment segF = segments.getFirst();
        Knot ks = segF.getSegStart();

        //Move to the start of the segment
        _shape.reset();
        // _mp1 and _mp2 are static and shared by every mode instance and by the static
        // buildToWorldShape. These calls therefore rely on all drawing running on one thread
        // without interleaving.
        _mp1.setLocation(ks.getPoint().getX(), ks.getPoint().getY());
        Point2D.Double mks = accessMapView().mapFromWorldToView(_mp1);

        _shape.moveTo(mks.x, mks.y);

        _line.reset();

        //Draw segments
        for (Segment segment : segments) {
            Knot ke = segment.getSegEnd();

            //Line from start to end knots
            _mp2.setLocation(ke.getPoint().getX(), ke.getPoint().getY());
            Point2D.Double mke = accessMapView().mapFromWorldToView(_mp2);

            _shape.lineTo(mke.x, mke.y);
        }

        //Close the shape
        _shape.closePath();

        g2.setColor(fillColor);
        // Fill is painted before the outline so the outline lies on top.
        g2.fill(_shape);

        Stroke s = g2.getStroke();
        //Outline is a brightened version of the draw color
        int b = 50;
        if (drawColor == null)
            drawColor = fillColor;
        // Each channel is raised by 50 and capped at 255, and alpha is dropped, so the outline is
        // opaque. For example, (200, 100, 0) becomes (250, 150, 50), and a channel of 230 would
        // cap at 255. A null drawColor brightens the fill color instead.
        drawColor = new Color(Math.min(255, drawColor.getRed() + b), Math.min(255, drawColor.getGreen() + b), Math.min(255, drawColor.getBlue() + b));
        // Width 3 with butt caps, miter joins and a miter limit of 10. The previous stroke
        // is restored after drawing, but the color is not.
        g2.setStroke(new BasicStroke(3F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0F));
        g2.setColor(drawColor);
        g2.draw(_shape);

        g2.setStroke(s);
    }

    /*
      Draws a snapping ring around the given view point
      using the dark and light ant colors.
    */
    protected void drawSnappingRing(Graphics2D g2, Point2D.Double at) {
        final Color c = g2.getColor();
        final Stroke stroke = g2.getStroke();

        // The radius is 0.2 cells in pixels, the same 0.2 as NEARBY_THRESHHOLD. At 40 pixels per
        // cell the ring is 8 px in radius and 16 px across.
        double r = (0.2 * (double) accessMapView().accessState().getPixelsPerCell());

        Ellipse2D.Double ring = new Ellipse2D.Double(at.x - r, at.y - r, r * 2D, r * 2D);

        g2.setColor(_darkAntColor);
        g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
        g2.draw(ring);

        g2.setColor(_lightAntColor);
        g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
        g2.draw(ring);

        g2.setColor(c);
        g2.setStroke(stroke);
    }

    //Draws the snapping ring at the current grid corner
    protected void drawGridSnappingRing(Graphics2D g2) {
        final AffineTransform at = g2.getTransform();
        final Stroke s = g2.getStroke();
        final Color c = g2.getColor();

        g2.setColor(_darkColor);

        // _corner is whatever updateCornerInWorld or getLocationByDistanceInWorld last stored.
        Point2D.Double p = accessMapView().mapFromWorldToView(_corner);

        g2.translate(p.x, p.y);

        int ppc = accessMapView().accessState().getPixelsPerCell();

        //Rebuild the cached ring when the zoom changes
        if (ppc != _instrument._pixelsPerCell) {
            _instrument._pixelsPerCell = ppc;

            double r = (0.2 * (double) ppc);

            _cornerRing = new Ellipse2D.Double(-r, -r, r * 2D, r * 2D);
        }

        g2.setColor(_darkAntColor);
        g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
        g2.draw(_cornerRing);

        g2.setColor(_lightAntColor);
        g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
        g2.draw(_cornerRing);

        g2.setTransform(at);
        g2.setStroke(s);
        g2.setColor(c);
    }

    //Converts a list of knots to a GeneralPath shape
    protected void setShapeUsingKnots(LinkedList<Knot> knots, GeneralPath shape) {
        // knots must hold at least one entry, since an empty list throws from getFirst. The first
        // knot is the moveTo, subList(1, size) draws lines to the rest, and closePath adds the
        // edge back to the first. A single knot gives a closed zero-length path.
        shape.reset();

        // Assign first knot from list to variable
        Knot kf = knots.getFirst();

        // Store the first knot's point at _mp1 and move there
        _mp1.setLocation(kf.X(), kf.Y());

        Point2D.Double pK = accessMapView().mapFromWorldToView(_mp1);

        shape.moveTo(pK.x, pK.y);

        Point2D.Double mK = null;

        //Go through each knot in the list to draw its lines
        for (Knot k : knots.subList(1, knots.size())) {
            _mp2.setLocation(k.X(), k.Y());
            mK = accessMapView().mapFromWorldToView(_mp2);

            shape.lineTo(mK.x, mK.y);
        }
        //Then close the shape
        shape.closePath();
    }

    /**
     * Draws lines from supplied list of knots.
     *
     * @param knots  {@link LinkedList} of {@link Knot}s
     * @param color  across the whole path
     * @param stroke across the whole path
     */
    protected void drawSegmentsUsingKnots(Graphics2D g2, LinkedList<Knot> knots, Color color, Stroke stroke) {
        _shape.reset();

        g2.setStroke(stroke);

        //Assign first knot from list to a holding variable
        Knot kf = knots.getFirst();

        //Move over to the first knot of the segment
        _mp1.setLocation(kf.X(), kf.Y());
        Point2D.Double pK = accessMapView().mapFromWorldToView(_mp1);

        //Move to the point indicated by _mp1
        _shape.moveTo(pK.x, pK.y);

        Point2D.Double mK = null;

        //Go through remaining knots in the list
        for (Knot k : knots.subList(1, knots.size())) {
            //Draw a line from the stored knot location to the
            //      current knot
            _mp2.setLocation(k.X(), k.Y());
            mK = accessMapView().mapFromWorldToView(_mp2);

            _shape.lineTo(mK.x, mK.y);
        }
        //Close the shape to draw the last segment (ends at first knot)
        _shape.closePath();

        // Stroke and paint are left set on g2 for the caller; nothing is restored.
        g2.setPaint(color);
        g2.draw(_shape);
    }

    /**
     * Calculates the bounds of the selected polygons,
     * using them to update the stored {@link #_totalBounds}.
     */
    //Recalculate the bounds of the selection (after drag, etc.)
    protected void recalcSelectionBounds() {
        DMMapView mapView = accessMapView();
        ShadowCaster shadows = mapView.peekShadows();

        if (_instrument.isMoreThanOnePolygonSelected()) {
            // With several selected, _totalBounds is first set to the first polygon's view bounds,
            // so the unions below start from a selection rectangle rather than the old frame. The
            // first polygon is unioned again, which leaves the result unchanged.
            Rectangle2D bounds = _instrument.accessSelection().getFirst().getBoundsTransformed();
            shadows.mapBoundsFromWorldToView(bounds);
            _totalBounds.setFrame(bounds);
        }
        for (Polygon p : _instrument.accessSelection().access()) {
            Rectangle2D bounds = p.getBoundsTransformed();

            shadows.mapBoundsFromWorldToView(bounds);
            Rectangle2D.union(bounds, _totalBounds, _totalBounds);
        }
    }

    protected final void repaintInstrument() {
        _instrument.accessMapView().repaint_Instrument();
    }

    /**
     * Changes the active mode and sets the active poly to <b><code>p</code></b>.
     */
    protected final void setActivePolygon(Polygon p) {
        _instrument.setActivePolygon(p);
    }

    /**
     * Sets the current active polygon to
     * <b><code>p</code></b>, <i>without</i> switching modes.
     */
    protected final void setActivePolygonNoModeSwitch(Polygon p) {
        _instrument.setActivePolygonNoModeSwitch(p);
    }

    /**
     * Creates and returns a {@link Polygon} that is
     * a duplicate of <code>source</code>, with its knots
     * re-added from the source's knots.
     */
    protected Polygon createDeepClone(Polygon source) {
        // Create new empty polygon
        Polygon p = Polygon.instance();

        // Copy over the basic settings of polygon
        p.setName(source.getName());
        p.setGroup(source.getGroup());
        p.setType(source.getType());

        // If the copied polygon is visible, 
        //  make the clone visible.
        p.setVisible(source.isVisible());

        // If the copied polygon is shadow-casting,
        //  make the clone cast shadows.
        p.setShadow(source.isShadow());

        //Deep clone the new shape by getting the knots of the
        //	source shape.
        LinkedList<Knot> knots = source.getKnots();

        Knot.Provider accessMap = accessMapView().accessMap();
        //Re-draw the polygon adding knots to local space
        for (Knot k : knots) {
            // Only name, group, type, visibility, shadow and knot coordinates are copied here; the
            // knots are added afresh with the map as Knot.Provider.
            p.addKnot(k.X(), k.Y(), accessMap);
        }
        //Close shape
        p.close();

        // Calculate normals
        p.calcNormals();

        p.calcBounds();

        return p;
    }

    /**
     * Repaints the {@link DMMapView} of <b><code>_dm</code></b>.
     */
    protected final void repaintMapView() {
        DMMapView dmView = _instrument._dm.accessMapViewNative();
        dmView.repaintFloor();
    }

    protected final void setMode(ModeBase mode) {
        _instrument.setMode(mode);
    }

    //------ Polygon ,segment path creation methods ------------------

    /**
     * Builds a view space general path from the given segments,
     * starting at the first {@link Segment#getSegStart()}'s point.
     */
    //Converts segment linked list to a GeneralPath
    protected void convertToShape(LinkedList<Segment> segments, GeneralPath shape) {
        //Get first segment
        Segment segF = segments.getFirst();
        // Same traversal as drawSegments but into the caller's path, in view coordinates; segments
        // must not be empty.
        Knot ks = segF.getSegStart();

        //Reset old shape and move to first segment's start knot
        shape.reset();
        _mp1.setLocation(ks.getPoint().getX(), ks.getPoint().getY());
        Point2D.Double mks = accessMapView().mapFromWorldToView(_mp1);
        shape.moveTo(mks.x, mks.y);

        for (Segment segment : segments) {
            Knot ke = segment.getSegEnd();

            //Line from start to end knots
            _mp2.setLocation(ke.getPoint().getX(), ke.getPoint().getY());
            Point2D.Double mke = accessMapView().mapFromWorldToView(_mp2);

            shape.lineTo(mke.x, mke.y);
        }
        //Close the shape
        shape.closePath();
    }

    /**
     * @see #buildToWorldShape(Polygon, GeneralPath)
     */
    protected void convertToWorldShape(Polygon polygon, GeneralPath shape) {
        buildToWorldShape(polygon, shape);
    }

    /**
     * @return the given {@link GeneralPath} filled with the segment points of the
     * provided {@link Polygon}, transformed into world coordinates by
     * {@link Polygon#localToWorldSpace(Point2D.Double, Point2D.Double)}.
     */
    public static Shape buildToWorldShape(Polygon polygon, GeneralPath shape) {
        // Gather segments from polygon
        LinkedList<Segment> segments = polygon.getSegments();

        //Get first segment
        Segment segF = segments.getFirst();
        Knot ks = segF.getSegStart();

        //Reset old shape and move to first segment's start knot
        shape.reset();

        // Uses the static _mp1 and _mp2 as scratch, so results must be read before any other
        // drawing helper runs. Each local knot point is mapped to world space through the polygon,
        // with no view mapping, and the same shape passed in is returned.
        _mp1.setLocation(ks.getPoint().getX(), ks.getPoint().getY());

        polygon.localToWorldSpace(_mp1, _mp2);
        shape.moveTo(_mp2.x, _mp2.y);

        //Go through each segment to extract information
        for (Segment segment : segments) {
            //Extract the end knot of the segment currently examined
            Knot ke = segment.getSegEnd();

            //Draw a line to the end knot of the current segment
            _mp1.setLocation(ke.getPoint().getX(), ke.getPoint().getY());
            polygon.localToWorldSpace(_mp1, _mp2);

            shape.lineTo(_mp2.x, _mp2.y);
        }

        //Close the shape
        shape.closePath();

        return shape;
    }

    //----------------------------CONSOLE METHODS -------------------------------------------------
    private JComponent _console = null;

    public final JComponent peekConsole() {
        SwingSafe.throwIfNotEventThread();

        // Built once, lazily, on the event thread; later calls return the same component.
        if (null == _console)
            _console = buildConsole();

        return _console;
    }

    /*
    Subclasses may provide a meaningful component console instead.
    */
    protected JComponent buildConsole() {
        return PanelFactory.newClearPanel();
    }

    public final JComponent peekAnchor() {
        SwingSafe.throwIfNotEventThread();

        // The anchor is the console component itself.
        return peekConsole();
    }

    protected abstract class SelectedPolygonsAction extends AbstractAction {
        protected SelectedPolygonsAction(String name) {
            super(name);
            // Starts disabled, so something outside this class must enable it.
            setEnabled(false);
        }

        @Override
        public final void actionPerformed(ActionEvent ae) {
            // After the change the console table is refreshed, then the shadow buffer is marked
            // dirty and the floor repainted.
            perform(provideSelection());
            _instrument._console.refreshTable();
            refreshShadows();
        }

        protected List<Polygon> provideSelection() {
            return _instrument.accessSelection().access();
        }

        protected abstract void perform(List<Polygon> selected);
    }

    /**
     * Sets visibility of the selected polygons based on <code>visible</code>.
     */
    protected class VisibilityPolygonsAction extends SelectedPolygonsAction {
        private final boolean _visible;

        protected VisibilityPolygonsAction(String name, boolean visible) {
            super(name);
            _visible = visible;
        }

        @Override
        protected void perform(List<Polygon> selected) {
            for (Polygon poly : selected)
                poly.setVisible(_visible);
        }
    }

    /**
     * Sets visibility of all Fog polygons on the map based on <code>visible</code>.
     *
     * @see #provideSelection()
     */
    protected class VisibilityAllPolygonsAction extends VisibilityPolygonsAction {
        protected VisibilityAllPolygonsAction(String name, boolean visible) {
            super(name + " All", visible);
            // Always enabled, since it acts on every map polygon rather than on the selection.
            setEnabled(true);
        }

        @Override
        protected List<Polygon> provideSelection() {
            GenericMapModel map = accessMapView().accessMap();
            // With no map, the action acts on nothing.
            if (null == map)
                return Collections.emptyList();
            // Hands back the map's own list, so perform must not add to or remove from it while
            // iterating.
            return ((DMMapModel) map).getFOWPolygons();
        }
    }

    protected static abstract class AbstractPolyChanger implements PolySelection.Listener {
        private final JComponent[] _areas;

        protected AbstractPolyChanger(final JComponent area) {
            this(new JComponent[]{area});
        }

        protected AbstractPolyChanger(final JComponent[] areas) {
            _areas = areas;
        }

        protected abstract boolean isEnabled(List<Polygon> polygons);

        @Override
        public final void updated(final List<Polygon> polygons) {
            boolean enabled = isEnabled(polygons);
            // Only direct children of each area are switched, not the area itself or deeper
            // descendants.
            for (JComponent area : _areas)
                for (Component comp : area.getComponents())
                    comp.setEnabled(enabled);
        }
    }

    /**
     * Dis/enable <code>area</code> {@link JComponent}
     * based on {@link List} of given {@link Polygon}s.
     */
    @SuppressWarnings("WeakerAccess")
    protected static class PolySelectionChanger extends AbstractPolyChanger {
        protected PolySelectionChanger(final JComponent area) {
            super(area);
        }

        @Override
        protected boolean isEnabled(List<Polygon> polygons) {
            return !polygons.isEmpty();
        }
    }

    /**
     * Always disable <code>area</code> {@link JComponent}.
     */
    protected static class MapPresenceChanger extends AbstractPolyChanger {
        protected MapPresenceChanger(final JComponent area) {
            super(area);
        }

        @Override
        protected boolean isEnabled(List<Polygon> polygons) {
            return false;
        }
    }

    /**
     * @return <code>this</code> by default; subclasses may return a different mode.
     */
    protected ModeBase defineRedundantAssignmentMode() {
        return this;
    }

    //------------ Modifier key handling-------------

    protected final boolean isLeftPressed() {
        return _isLeftPressed;
    }

    protected final boolean isRightPressed() {
        return _isRightPressed;
    }

    protected final JComboBox<Integer> buildCursorSizeCombo(boolean allowZero) {
        final ArrayList<Integer> values = new ArrayList<Integer>();

        int min = allowZero ? 0 : 1;
        // Entries are min through 25, then 50 and 100; 100 is also the cap parseCursorSizeCombo
        // applies. Being editable, the combo can hold other typed values, which the parser clamps.
        for (int i = min; i <= 25; i++)
            values.add(Integer.valueOf(i));
        values.add(Integer.valueOf(50));
        values.add(Integer.valueOf(100));

        JComboBox<Integer> combo = D20LF.Spcl.combo(values.toArray(new Integer[]{}));
        combo.setEditable(true);
        PanelFactory.fixWidth(combo, 52);

        return combo;
    }

    /**
     * @return cursor size denoted by <code>combo</code> and {@link JComboBox#getSelectedItem()},
     * clamped to the allowed range. If the selection is not an {@link Integer},
     * the first item is selected and returned.
     */
    protected static final int parseCursorSizeCombo(JComboBox<Integer> combo, boolean allowZero) {
        Object selected = combo.getSelectedItem();
        if (selected instanceof Integer) {
            int value = ((Integer) selected).intValue();

            // Clamps to [0, 100] or [1, 100] and writes the clamped value back into the combo. For
            // example, 250 becomes 100, and 0 with allowZero false becomes 1.
            if (value > MAX_SIZE) {
                value = MAX_SIZE;
                combo.setSelectedItem(Integer.valueOf(MAX_SIZE));
            } else if (allowZero) {
                if (value < 0) {
                    value = 0;
                    combo.setSelectedItem(Integer.valueOf(0));
                }
            } else {
                if (value < 1) {
                    value = 1;
                    combo.setSelectedItem(Integer.valueOf(1));
                }
            }

            return value;
        } else {
            // Any non-Integer selection, including null, falls back to the first list entry: 0
            // when the combo was built with allowZero, otherwise 1.
            combo.setSelectedIndex(0);
            return ((Integer) combo.getSelectedItem()).intValue();
        }
    }

    /**
     * Reduces the selection to its first polygon via
     * {@link MapInstrument_FogOfWar#reduceSelectionToFirst()} if needed
     * and switches to the edit mode. The
     * previous Mode is specified via {@link EditMode#pokeRevertMode(ModeBase)}.
     * Takes no action if {@link Polygon#isTranslationLock()} is <code>true</code>.
     */
    final void enterEditMode() {
        // The selection is cut to one before the lock test, so the lock checked is that of the
        // remaining polygon. This requires something to be selected, since getFirst is used.
        if (_instrument.isMoreThanOnePolygonSelected())
            _instrument.reduceSelectionToFirst();

        if (_instrument._polySelection.getFirst().isTranslationLock())
            //Cannot edit a shape that is positional restricted.
            return;

        EditMode editMode = _instrument.getEditMode();
        editMode.pokeRevertMode(this);

        setMode(editMode);
    }

    /**
     * @return <code>true</code> if deletion occurred.
     */
    final boolean deleteSelected() {
        List<Polygon> selection = _instrument.accessSelection().access();
        if (selection.isEmpty())
            return false;
        // A declined confirmation returns before anything is changed.
        if (!_instrument._console.confirmDelete(accessMapView(), selection))
            return false;

        DMMapView mapView = accessMapView();
        mapView.accessMap().getFOWPolygons().removeAll(selection);
        DMMapModel map = mapView.accessMap();
        // Runs after the removal, on a map that no longer holds the deleted polygons.
        map.resetNegativeSpace();

        // Selection and stored bounds are cleared before repainting, so no outline is drawn for
        // deleted polygons.
        _instrument.clearSelection();
        _totalBounds.setFrame(0, 0, 0, 0);

        repaintInstrument();
        repaintMapView();
        _instrument._console.refresh();

        return true;
    }

    public boolean interceptCancel() {
        return false;
    }


    /**
     * By default, returns <code>null</code>.
     */
    public JComponent peekDropbarContentShown() {
        return null;
    }

    public JComponent peekDropbarContentHidden() {
        return null;
    }

    /**
     * By default, this does nothing;
     * subclasses should override when relevant.
     */
    public void recognizeMapChanged(final GenericMapView mapView) {
        // Optional - Subclasses may override.
    }

    /**
     * @return The world location of a {@link Knot} nearby the provided world point,
     * otherwise <code>null</code> if there is no such knot.
     * <br><br>
     * <b>Mode Tip:</b>
     * Provide the active knot and/or any knot to ignore.
     */
    protected Point2D.Double findNearbyKnot(Point2D.Double wp, Knot priorityKnot, Knot ignoreKnot) {
        // The priority knot is tried first and is returned as soon as it lies within
        // NEARBY_THRESHHOLD, even when another knot is closer. The search below runs only when it
        // is null or too far away.
        if (null != priorityKnot && wp.distance(priorityKnot.X(), priorityKnot.Y()) <= NEARBY_THRESHHOLD) {
            _nearbyCache.setLocation(priorityKnot.X(), priorityKnot.Y());
            return _nearbyCache;
        } else {
            double shortestDistance = Double.MAX_VALUE;

            Point2D.Double nearby = null;

            Collection<Polygon> polygons = accessMapView().accessMap().getFOWPolygons();

            for (Polygon polygon : polygons) {
                final Point2D.Double pAt = polygon.getPosition();
                final List<Knot> knots = polygon.getKnots();
                for (Knot knot : knots) {
                    // ignoreKnot is matched by identity, so an equal knot at the same spot in
                    // another polygon is still a candidate.
                    if (knot == ignoreKnot) continue;

                    // Knot coordinates are local to their polygon, so adding the polygon position
                    // gives the world point compared against wp. For example, position (10, 4) and
                    // knot (1.5, 0) give (11.5, 4).
                    double kX = pAt.x + knot.X();
                    double kY = pAt.y + knot.Y();
                    final double distance = wp.distance(kX, kY);

                    // Strict less-than keeps the first knot found at a tied distance, in
                    // polygon-list order and then knot order. Knots farther than NEARBY_THRESHHOLD
                    // are never returned.
                    if (distance <= NEARBY_THRESHHOLD && distance < shortestDistance) {
                        _nearbyCache.setLocation(kX, kY);
                        nearby = _nearbyCache;
                        shortestDistance = distance;
                    }
                }
            }

            // The level check keeps the string concatenation off the path when tracing is off.
            if (lg.isTraceEnabled())
                lg.trace("Nearby knot: " + nearby);

            return nearby;
        }
    }

    /**
     * Shows by default.
     * Override to specialize.
     */
    public boolean peekShowPolygonTable() {
        return true;
    }

    protected final void refreshShadows() {
        DMMapView mapView = accessMapView();
        mapView.makeBufferDirty();
        mapView.repaintFloor();
    }

    protected final boolean isKnotSnapping() {
        return _instrument.peekKnotSnapping();
    }

    protected final boolean isGridSnapping() {
        return _instrument.peekGridSnapping();
    }
}
