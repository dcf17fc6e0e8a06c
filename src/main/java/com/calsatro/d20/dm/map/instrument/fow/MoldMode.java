/*
 * Implements the fog-of-war mode for selecting, moving and reshaping Regions (polygons) on the
 * map, plus the console of buttons that act on the current selection. Mouse presses choose what to
 * select or start a rubber-band box, drags move the selection or grow the box, and key strokes in
 * action() dispatch edits or hand over to the edit, scale, rotate, visibility or light modes. The
 * selection lives in the instrument's PolySelection, and the drawing order lives in the map
 * model's FOW polygon list. Every edit here works on those two shared objects and then triggers
 * repaints and the console's change notice.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.MathUtilities;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.lf.ColorChooserHijack;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.lf.HTMLBuilder;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Keeps two pieces of per-instance state: a counter used to name duplicates, and a flag that
 * forces the next press to start a box selection.
 */
final class MoldMode extends ModeBase {
    private static final Logger lg = Logger.getLogger(MoldMode.class);

    /**
     * Incremented after each duplicate, so copies get suffixes _0, _1, … in creation order,
     * whichever polygon they were copied from.
     */
    private int _polygonCount = 0;
    /**
     * Set by the force-multiselect key and cleared on every left release, so it affects only one
     * press/drag/release gesture.
     */
    private boolean _forceMultiSelect = false;

    /**
     * An unordered pair of polygons, compared by identity in VisitedCollection.
     */
    private final class VisitedPair {
        public Polygon _p1 = null;
        public Polygon _p2 = null;

        public VisitedPair(Polygon p1, Polygon p2) {
            _p1 = p1;
            _p2 = p2;
        }
    }

    /**
     * Records polygon pairs already tried during one pass of fuse(), so that (a,b) and (b,a) are
     * tested once. The lookup is a linear scan.
     */
    private final class VisitedCollection {
        private final LinkedList<VisitedPair> pairs = new LinkedList<>();

        public void add(Polygon p1, Polygon p2) {
            pairs.add(new VisitedPair(p1, p2));
        }

        /**
         * Matches in either order and compares references, not equals(), so two distinct polygons
         * that are equal by value still count as separate pairs.
         */
        public boolean visited(Polygon p1, Polygon p2) {
            boolean _visited = false;

            for (VisitedPair pair : pairs) {
                if ((pair._p1 == p1 && pair._p2 == p2) || (pair._p1 == p2 && pair._p2 == p1)) {
                    _visited = true;
                    break;
                }
            }

            return _visited;
        }

        public void reset() {
            pairs.clear();
        }
    }

    MoldMode(MapInstrument_FogOfWar instrument) {
        super(instrument);
    }

    @Override
    protected String defineAdditionalDetail() {
        return "Full control over the size, shape, and other properties of selected Regions.";
    }

    @Override
    protected void finishShowDropbarMessage(HTMLBuilder html) {
        html.ulOn();
        html.li().append("<b><font color=#F7FE2E>E</font></b> - Enter Edit Mode.");
        html.li().append("<b><font color=#F7FE2E>R</font></b> - Enter Rotate Mode.");
        html.li().append("<b><font color=#F7FE2E>S</font></b> - Enter Scale Mode.");
        html.li().append("<b><font color=#F7FE2E>F</font></b> - Fuse two templates together that intersect and will <i>not</i> result in any holes.");
        html.li().append("<b><font color=#F7FE2E>L</font></b> - Toggle the <b>Lock</b> attribute on the selected Regions.");
        html.li().append("<b><font color=#F7FE2E>V</font></b> - Toggle the <b>Visibility</b> attribute on the selected Regions.");
        html.li().append("<b><font color=#F7FE2E>D</font></b> - Duplicate selected Region. Only duplicates the first Region in a selection set.");
        String deleteHotkey = MacHandler.isMac() ? Character.toString(HotKeys.ksDELETE.getKeyChar()) : "Del";
        html.li().append("<b><font color=#F7FE2E>" + deleteHotkey + "</font></b> - Delete selected Regions.");
        html.ulOff();

        html.ulOn();
        html.li().append("<b><font color=#F7FE2E>Shift+Click</font></b> - Combine selection.");
        html.li().append("<b><font color=#F7FE2E>Ctrl+Click</font></b> - Cycle selection.");
        html.li().append("<b><font color=#F7FE2E>Shift+Drag</font></b> - Drag multiple selection. Start your drag over a Region.");
        html.li().append("<b><font color=#F7FE2E>O</font></b> - Toggle snap to knot.");
        html.li().append("<b><font color=#F7FE2E>P</font></b> - Toggle snap to grid.");
        html.ulOff();

        html.ulOn();
        html.li().append("<b><font color=#F7FE2E>H</font></b> - Cycle through FoW Modes.");
        html.ulOff();
    }

    /**
     * Lets the base class record the press position before the selection logic reads _mouseAt.
     */
    @Override
    public void leftPress(MouseEvent me) {
        super.leftPress(me);

        leftPressPolygons(me);

        repaintInstrument();
    }

    /**
     * Chooses among four outcomes by the first hit under the cursor. With no hit, or when a box
     * selection is forced, it clears the selection and starts a zero-size rubber band at the press
     * point. With Ctrl and two or more hits, it cycles the selection. A hit that is already
     * selected is left alone, so a later drag moves the whole selection. Otherwise the hit
     * replaces the selection, or is added to it when Shift is held.
     */
    private void leftPressPolygons(MouseEvent me) {
        List<Polygon> hits = findPolygons(me.getX(), me.getY(), _fullSpatialCheck);
        Polygon p = hits.isEmpty() ? null : hits.get(0);

        if (p == null || _forceMultiSelect) {
            _instrument.clearSelection();

            _multiSelectBox = new Rectangle2D.Float();
            _multiSelectBox.setFrameFromDiagonal(_mouseAt, _mouseAt);
            _multiSelectDragInProgress = true;

            repaintInstrument();

            return;
        }

        boolean combineMode = me.isShiftDown();

        if (me.isControlDown() && hits.size() >= 2) {
            handleCollision(hits, combineMode);

            return;
        }

        boolean selectionContains = _instrument.selectionContains(p);

        // Returning here keeps the current selection intact, so a drag that starts on any selected
        // Region moves all of them.
        if (selectionContains && !combineMode) {
            _multiSelectDragInProgress = false;

            return;
        }

        // Shift-clicking a Region that is already selected falls through both branches and changes
        // nothing, so it never removes a Region from the selection.
        if (!selectionContains) {
            if (combineMode) {
                _instrument.addPolygonToSelection(p);
            } else {
                _instrument.clearSelection();
                _instrument.addPolygonToSelection(p);
            }
        }
    }

    /**
     * Moves the first hit to the end of the map's FOW polygon list and selects the second hit.
     * Reordering the list changes which polygon is met first on the next lookup, which is what
     * lets repeated Ctrl+Clicks step through overlapping Regions.
     */
    private void handleCollision(List<Polygon> hits, boolean combineMode) {
        int numHits = hits.size();
        if (numHits < 2) {
            return;
        }

        Polygon first = hits.get(0);
        Polygon second = hits.get(1);

        // The list is the map model's own list, so remove/add here change the drawing order
        // directly.
        LinkedList<Polygon> fowPolygons = accessMapView().accessMap().getFOWPolygons();
        boolean removed = fowPolygons.remove(first);
        if (removed) {
            fowPolygons.add(first);
        } else {
            LoggingManager.severe(MoldMode.class, "Failed to remove first hit");
        }

        // Without Shift, the second hit becomes the only selection. With Shift, a single-item
        // selection gains the second hit. With two or more items, the last-added one is dropped
        // first, so for example [A, X] becomes [A, second]: each cycle replaces the previously
        // cycled Region instead of piling up. An empty selection is left unchanged.
        if (!combineMode) {
            _instrument.clearSelection();
            _instrument.addPolygonToSelection(second);
        } else {
            PolySelection selection = _instrument.accessSelection();
            LinkedList<Polygon> polygons = selection.accessPolygons();

            if (polygons.size() == 1) {
                _instrument.addPolygonToSelection(second);
            } else if (polygons.size() > 1) {
                polygons.removeLast();
                _instrument.addPolygonToSelection(second);
            }
        }

        repaintMapView();
    }

    /**
     * Ends the gesture: the rubber band and the forced box mode are cleared whether or not a drag
     * happened.
     */
    @Override
    public void leftRelease(MouseEvent me) {
        super.leftRelease(me);

        if ((!_draggedOccurred && !_multiSelectDragInProgress) && !_forceMultiSelect) {
            _draggedOccurred = false;
        }

        _multiSelectDragInProgress = false;
        _forceMultiSelect = false;
        _multiSelectBox = null;
    }

    /**
     * The selection bounds are recomputed and repainted before the base class handles the wheel
     * event.
     */
    @Override
    public void mouseWheel(MouseWheelEvent mwe) {
        recalcSelectionBounds();
        repaintInstrument();

        super.mouseWheel(mwe);
    }

    /**
     * Shadows are refreshed after every drag step because moved Regions change what they occlude.
     */
    @Override
    public void mouseDrag(MouseEvent me) {
        super.mouseDrag(me);

        mouseDragPolygons(me);

        refreshShadows();
    }

    /**
     * Three cases. A single unlocked Region follows the mouse in world coordinates. A
     * multi-selection is dragged as a group and its cached location shifts by _delta. A
     * rubber-band drag rebuilds the selection from scratch on each event.
     */
    private void mouseDragPolygons(MouseEvent me) {

        if (_instrument.isSinglePolygonSelected() && !_multiSelectDragInProgress && !_forceMultiSelect) {
            Polygon p = getActivePolygon();
            // A translation-locked Region ignores the drag; the lock flag is only checked here for
            // the single-selection path.
            if (p == null || p.isTranslationLock()) {
                return;
            }

            Point2D.Double wp = accessMapView().mapFromViewToWorld(_mouseAt, true);
            dragPolygon(p, wp);
        } else if (!_multiSelectDragInProgress && !_forceMultiSelect) {

            // dragPolygons receives the selection's old location before translateBy moves it, so
            // the order of these two calls matters.
            PolySelection selection = _instrument.accessSelection();
            dragPolygons(selection.access(), selection.getLocation());
            selection.translateBy(_delta);
        } else {
            // The box runs from the original press point to the current point, so it can grow or
            // shrink in any direction.
            _multiSelectBox.setFrameFromDiagonal(_mousePressAt, me.getPoint());

            DMMapView mapView = accessMapView();
            LinkedList<Polygon> polygons = mapView.accessMap().getFOWPolygons();
            // Clearing first means polygons that leave the box drop out of the selection on the
            // next drag event.
            _instrument.clearSelection();

            ShadowCaster shadows = accessMapView().peekShadows();
            for (Polygon p : polygons) {
                // Each polygon's transformed world bounds are mapped into view space so they can
                // be compared with the box, which is in view (mouse) coordinates.
                Rectangle2D bounds = p.getBoundsTransformed();
                shadows.mapBoundsFromWorldToView(bounds);

                if (bounds.intersects(_multiSelectBox) && !_instrument.selectionContains(p)) {
                    _instrument.addPolygonToSelection(p);
                }
            }
        }
    }

    /**
     * Saves the transform, stroke and colour so the helper drawing calls can change them freely,
     * and restores them before handing over to the base class.
     */
    @Override
    public void draw(Graphics2D g2) {
        AffineTransform at = g2.getTransform();
        Stroke s = g2.getStroke();
        Color c = g2.getColor();
        boolean singlePolygonSelected = _instrument.isSinglePolygonSelected();

        if (singlePolygonSelected && _instrument.peekGridSnapping()) {
            drawGridSnappingRing(g2);
        }

        g2.setTransform(at);
        g2.setStroke(s);
        // Draws the box twice, a dark wide stroke under a light narrow one, so the outline stays
        // visible on both dark and light map areas.
        if (_multiSelectBox != null) {
            g2.setColor(_darkColor);
            g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE);
            g2.draw(_multiSelectBox);
            g2.setColor(_lightColor);
            g2.setStroke(MapInstrument_FogOfWar.BOUNDS_STROKE2);
            g2.draw(_multiSelectBox);
        }

        // The group bounds are drawn only for an empty or multi-selection. A zero-size rectangle,
        // which is what an empty selection is expected to produce, is skipped by the width/height
        // check.
        if (!singlePolygonSelected) {
            PolySelection selection = _instrument.accessSelection();
            Rectangle2D.Double bounds = selection.getDraggableBounds();
            accessMapView().peekShadows().mapBoundsFromWorldToView(bounds, _tempRect);

            if (_tempRect.getWidth() > 0 && _tempRect.getHeight() > 0) {
                drawBounds(g2, _tempRect, _darkColor, _lightColor, null);
            }
        }

        DMMapView mapView = accessMapView();
        DMMapModel map = mapView.accessMap();
        if (null != map) {
            ShadowRender.getInstance();
            ShadowRender.drawNormals(g2, _instrument.accessSelection().access(), mapView);
        }

        g2.setColor(c);
        g2.setStroke(s);
        super.draw(g2);
    }

    private static final Color COLOR_1 = Color.BLACK;
    private static final Color COLOR_2 = Color.WHITE;

    /**
     * Draws a round marker at the single selected Region's position, using its colours to show
     * visibility. Returns without drawing unless exactly one Region is selected.
     */
    public void drawControl(Graphics2D g2) {
        boolean singlePolygonSelected = _instrument.isSinglePolygonSelected();
        if (!singlePolygonSelected) {
            return;
        }

        Polygon p = _instrument.accessSelection().getFirst();

        Area area = new Area(MathUtilities.createCircle(12.5d, 36d));
        Shape shape = new GeneralPath(area);

        DMMapView map = accessMapView();

        AffineTransform at = g2.getTransform();
        Stroke s = g2.getStroke();
        Color c = g2.getColor();

        // The marker is drawn at the origin after translating to the Region's view position, and
        // the saved transform is put back afterwards.
        Point2D.Double wt = map.mapFromWorldToView(p.getPosition());
        g2.translate(wt.getX(), wt.getY());

        Color fill;
        Color draw;
        // A visible Region gets a white fill with a black outline; a hidden one gets the inverse.
        if (p.isVisible()) {
            fill = COLOR_2;
            draw = COLOR_1;
        } else {
            fill = COLOR_1;
            draw = COLOR_2;
        }
        g2.setPaint(fill);
        g2.fill(shape);
        g2.setColor(draw);
        g2.draw(shape);

        g2.setTransform(at);
        g2.setStroke(s);
        g2.setColor(c);
    }

    /**
     * Keys the base class consumes win. Only the force-multiselect, lock, visibility and delete
     * branches return the delete result or true. All other branches act and still return false, so
     * callers see those keys as not consumed.
     */
    @Override
    public boolean action(KeyStroke key) {
        if (super.action(key)) {
            return true;
        }

        if (key.equals(HotKeys.ksEDIT_POLY)) {
            enterEditMode();
        } else if (key.equals(KeyStroke.getKeyStroke(KeyEvent.VK_T, 0))) {
            System.out.println("trace pressed");
            if (_instrument.isMoreThanOnePolygonSelected()) {
                _instrument.reduceSelectionToFirst();
            }


            LinkedList<Knot> knots = _instrument.accessSelection().getFirst().getKnots();
            Polygon poly = _instrument.accessSelection().getFirst();
            poly.calcBounds();
            poly.calcNormals();
            poly.calcExpandedBounds();
            poly.getPosition();
            System.out.println("Selected poly has " + knots.size() + " knots.");
            for (Knot k : poly.getKnots()) {
                System.out.println(k.X() + ", " + k.Y());
            }
        } else if (key.equals(HotKeys.ksTOGGLE_VISIBILITY_MODE)) {
            setMode(_instrument.getVisibilityMode());
        } else if (key.equals(HotKeys.ksFORCE_MULTISELECT)) {
            // Only arms the flag; the next left press then starts a box selection even over a
            // Region.
            _forceMultiSelect = true;
            return true;
        } else if (key.equals(HotKeys.ksFUSE_POLYGON)) {
            fuse();
        } else if (key.equals(HotKeys.ksTOGGLE_LOCK)) {
            List<Polygon> selection = _instrument.accessSelection().access();
            for (Polygon polygon : selection) {
                polygon.setTranslationLock(!polygon.isTranslationLock());
            }

            repaintInstrument();
            repaintMapView();

            _instrument._console.recognizeMapChanged(accessMapView());

            return true;
        } else if (key.equals(HotKeys.ksTOGGLE_VISIBILITY)) {
            List<Polygon> selection = _instrument.accessSelection().access();
            for (Polygon polygon : selection) {
                polygon.setVisible(!polygon.isVisible());
            }

            repaintInstrument();
            repaintMapView();

            _instrument._console.recognizeMapChanged(accessMapView());

            return true;
        } else if (key.equals(HotKeys.ksTOGGLE_UNIT_EXTEND)) {
            // consumed without any effect
        } else if (key.equals(HotKeys.ksDUPLICATE)) {

            // Deep-clones the active Region, places it at the same translation (the offset is
            // zero), and puts it at the head of the FOW list. For example, with _polygonCount at
            // 3, "Wall" yields "Wall_3".
            if (getActivePolygon() != null) {
                Polygon activePolygon = getActivePolygon();

                Polygon p = createDeepClone(activePolygon);

                Point2D position = activePolygon.getTranslation();

                Float offset = 0.0f;

                p.translateTo(position.getX() + offset, position.getY() + offset);

                p.setName(activePolygon.getName() + "_" + _polygonCount);
                _polygonCount++;

                GenericMapView mapView = accessMapView();
                DMMapModel map = (DMMapModel) mapView.accessMap();

                LinkedList<Polygon> polygons = map.getFOWPolygons();

                polygons.addFirst(p);
                // Negative space depends on the polygon set, so it is reset after the list
                // changes.
                map.resetNegativeSpace();
                setActivePolygon(p);

                _instrument._console.recognizeMapChanged(mapView);
                repaintMapView();
                _instrument._console.refresh();
            }
        } else if (key.equals(HotKeys.ksDELETE) || key.equals(HotKeys.ksBACKSPACE)) {
            return deleteSelected();
        } else if (key.equals(HotKeys.ksTOGGLE_SCALE)) {
            if (_instrument.isMoreThanOnePolygonSelected()) {
                _instrument.reduceSelectionToFirst();
            }

            setMode(_instrument.getScaleMode());
        } else if (key.equals(HotKeys.ksTOGGLE_ROTATION)) {
            if (_instrument.isMoreThanOnePolygonSelected()) {
                _instrument.reduceSelectionToFirst();
            }

            setMode(_instrument.getRotateMode());
        } else if (key.equals(HotKeys.ksTOGGLE_MODE)) {

            setMode(_instrument.getLightMode());
        } else if (key.equals(HotKeys.ksPOLYGON_TYPE_CYCLE)) {
            // Advances each selected Region to the type that Polygon.peekSubequentType gives for
            // its current type. Each Region steps from its own type, so a mixed selection stays
            // mixed.
            List<Polygon> selection = _instrument.accessSelection().access();

            for (Polygon polygon : selection) {
                Polygon.Types nextType = Polygon.peekSubequentType(polygon.getType());
                polygon.setType(nextType);

                lg.info("Type toggled to: " + nextType);
            }

            refreshShadows();
        } else if (key.equals(HotKeys.ksPOLYGON_CHANGE_ORIENTATION)) {
            List<Polygon> selection = _instrument.accessSelection().access();
            for (Polygon polygon : selection) {
                polygon.toggleNormals();
            }

            refreshShadows();
        }

        return false;
    }

    /**
     * Repeatedly unions pairs of selected Regions until a whole pass finds no pair whose union is
     * a single outline. Each successful fuse replaces both inputs with the result in both the
     * selection and the map list, then starts a new pass. For three overlapping Regions A, B, C,
     * the first pass makes AB and the second makes ABC. Nothing happens unless at least two
     * Regions are selected.
     */
    private void fuse() {
        if (!_instrument.isMoreThanOnePolygonSelected()) {
            return;
        }

        boolean fused = false;
        Polygon deprecatedPolygon1 = null;
        Polygon deprecatedPolygon2 = null;
        Polygon nPolygon = null;
        VisitedCollection pairs = new VisitedCollection();

        do {
            fused = false;

            List<Polygon> selection = _instrument.accessSelection().access();

            for (Polygon polygon : selection) {
                for (Polygon polygon2 : selection) {
                    if (polygon.equals(polygon2)) {
                        continue;
                    }

                    if (pairs.visited(polygon, polygon2)) {
                        continue;
                    }

                    pairs.add(polygon, polygon2);

                    nPolygon = fusePolygons(polygon, polygon2);

                    if (nPolygon != null) {
                        deprecatedPolygon1 = polygon;
                        deprecatedPolygon2 = polygon2;
                        fused = true;

                        // Breaking out of both loops before the selection is changed keeps the
                        // iteration off a list that is being modified.
                        break;
                    }

                    LoggingManager.info(MoldMode.class, "Could not fuse combination.");
                }

                if (fused) {
                    break;
                }
            }

            if (fused) {
                _instrument.removePolygonFromSelection(deprecatedPolygon1);
                _instrument.removePolygonFromSelection(deprecatedPolygon2);
                _instrument.addPolygonToSelection(nPolygon);

                DMMapView mapView = accessMapView();
                DMMapModel map = mapView.accessMap();

                LinkedList<Polygon> polygons = map.getFOWPolygons();

                polygons.remove(deprecatedPolygon1);
                polygons.remove(deprecatedPolygon2);
                // The fused Region is appended at the end of the FOW list rather than at either
                // input's old position.
                polygons.add(nPolygon);

                map.resetNegativeSpace();
            }

            // Visited pairs are cleared for each pass because the selection has changed; pairs
            // rejected earlier are tried again in the next pass.
            pairs.reset();
        } while (fused);

        pairs = null;

        _instrument._console.recognizeMapChanged(accessMapView());
        repaintMapView();

    }

    /**
     * Converts both Regions to world-space paths, unions them as Areas, and returns null when the
     * union has more than one closed outline. Otherwise it builds the result in poly1's local
     * space. Names and groups combine as "A+B" unless they are equal, for example "Room" and
     * "Room" stay "Room". Lock and visibility are set when either input has them.
     */
    private Polygon fusePolygons(Polygon poly1, Polygon poly2) {
        GeneralPath shape1 = new GeneralPath();
        convertToWorldShape(poly1, shape1);
        Area area = new Area(shape1);

        GeneralPath shape2 = new GeneralPath();
        convertToWorldShape(poly2, shape2);
        Area area2 = new Area(shape2);

        area.add(area2);

        Polygon newPolygon = null;

        if (!foundHoles(area)) {
            newPolygon = Polygon.instance();
            flatten(area, newPolygon, poly1);

            String name1 = poly1.getName();
            String name2 = poly2.getName();
            newPolygon.setName(name1.equals(name2) ? name1 : name1 + "+" + name2);

            String group1 = poly1.getGroup();
            String group2 = poly2.getGroup();
            newPolygon.setGroup(group1.equals(group2) ? group1 : group1 + "+" + group2);

            // The result takes poly1's position, which matches flatten() converting knots into
            // poly1's local space.
            newPolygon.setPosition(poly1.getPosition());
            newPolygon.setTranslationLock(poly1.isTranslationLock() || poly2.isTranslationLock());
            newPolygon.setVisible(poly1.isVisible() || poly2.isVisible());
            newPolygon.setAutoGen(false);
        }

        return newPolygon;
    }

    /**
     * Counts closed subpaths in the union and reports true past the first. Two overlapping squares
     * give one SEG_CLOSE and return false. A ring with an inner hole gives two and returns true,
     * and so do two squares that do not touch.
     */
    private boolean foundHoles(Area area) {
        PathIterator i = area.getPathIterator(null);
        double[] coords = new double[6];

        int closerCount = 0;
        while (!i.isDone()) {
            int type = i.currentSegment(coords);

            if (type == PathIterator.SEG_CLOSE) {
                if (++closerCount > 1) {
                    return true;
                }
            }

            i.next();
        }

        return false;
    }

    /**
     * Walks the union's path and adds one knot per MOVETO or LINETO point, after mapping it from
     * world space into receiver's local space. A SEG_CLOSE closes the polygon. Other segment types
     * add no knot. Bounds are computed before centerAnchor, and normals last, after the anchor has
     * been placed.
     */
    private void flatten(Area area, Polygon polygon, Polygon receiver) {
        PathIterator i = area.getPathIterator(null);
        double[] coords = new double[6];

        Knot.Provider provider = accessMapView().accessMap();
        while (!i.isDone()) {
            // A fresh array is allocated for each segment, so a knot never shares its coords array
            // with the next segment.
            coords = new double[6];
            int type = i.currentSegment(coords);

            if (type == PathIterator.SEG_LINETO) {
                _mp1.setLocation(coords[0], coords[1]);
                receiver.worldToLocalSpace(_mp1, _mp2);
                polygon.addKnot(_mp2.x, _mp2.y, provider);
            } else if (type == PathIterator.SEG_MOVETO) {
                _mp1.setLocation(coords[0], coords[1]);
                receiver.worldToLocalSpace(_mp1, _mp2);
                polygon.addKnot(_mp2.x, _mp2.y, provider);
            } else if (type == PathIterator.SEG_CLOSE) {
                polygon.close();
            }

            i.next();
        }

        polygon.calcBounds();
        polygon.centerAnchor();
        polygon.calcNormals();
    }

    @Override
    public String getName() {
        return "Manipulate";
    }

    /**
     * Centres the map on the selection, and only when exactly one Region is selected.
     */
    private class DemandAction extends AbstractAction {
        private DemandAction() {
            super("Demand");
            putValue(SHORT_DESCRIPTION, "Center the Map over the selected Region");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            List<Polygon> selected = _instrument.accessSelection().access();
            if (selected.size() == 1) {
                accessMapView().demandFoWPolygon(selected.get(0));
            }
        }
    }

    /**
     * A console button that switches the instrument to the given mode. It starts disabled and is
     * enabled by the selection listener in buildSingleSelect.
     */
    private class SetModeAction extends AbstractAction {
        private final ModeBase _mode;

        private SetModeAction(ModeBase mode) {
            String name = mode.getName();
            putValue(NAME, name);
            putValue(SHORT_DESCRIPTION, "Toggle " + name + " Mode");

            setEnabled(false);
            _mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            _instrument.setMode(_mode);
        }
    }

    /**
     * Calls toggleNormals on every selected Region, flipping which side its normals face.
     */
    private class ToggleNormalsAction extends ModeBase.SelectedPolygonsAction {
        public ToggleNormalsAction() {
            super("Invert");
            putValue(SHORT_DESCRIPTION, "Toggle the orientation of the polygon (i.e. directon of normal vectors)");
        }

        @Override
        protected void perform(List<Polygon> selected) {
            for (Polygon poly : selected) {
                poly.toggleNormals();
            }
        }
    }

    private class SetTypeAction extends ModeBase.SelectedPolygonsAction {
        private final Polygon.Types _type;

        SetTypeAction(Polygon.Types type) {
            super(type.toString());
            this._type = type;
        }

        @Override
        protected void perform(List<Polygon> selected) {
            for (Polygon poly : selected) {
                poly.setType(_type);
            }
        }
    }

    private class SetIncreaseElevationAction extends ModeBase.SelectedPolygonsAction {

        SetIncreaseElevationAction() {
            super("+");
            putValue(SHORT_DESCRIPTION, "increase the elevation of the polygon");
        }

        @Override
        protected void perform(List<Polygon> selected) {
            for (Polygon poly : selected) {
                poly.increaseHeight();
            }
        }
    }

    private class SetDecreaseElevationAction extends ModeBase.SelectedPolygonsAction {

        SetDecreaseElevationAction() {
            super("-");
            putValue(SHORT_DESCRIPTION, "decrease the elevation of the polygon");
        }

        @Override
        protected void perform(List<Polygon> selected) {
            for (Polygon poly : selected) {
                poly.decreaseHeight();
            }
        }
    }

    /**
     * Sets each selected Region's shadow flag to the fixed value this button was built with.
     */
    private class SetShadowsAction extends ModeBase.SelectedPolygonsAction {
        private final boolean _shadow;

        SetShadowsAction(boolean shadow) {
            super(DrawMode.formatShadowButtonName(shadow));
            putValue(SHORT_DESCRIPTION,
                    shadow ? "Regions will interact with Shadowcasting" : "Regions will NOT interact with Shadowcasting");
            _shadow = shadow;
        }

        @Override
        protected void perform(List<Polygon> selected) {
            for (Polygon poly : selected) {
                poly.setShadow(_shadow);
            }
        }
    }

    /**
     * Starts the chooser from the first selected Region's fill, or black when it has none. The
     * colour is applied to all selected Regions only if the chooser returns a value, so cancelling
     * changes nothing.
     */
    private class SetFillAction extends ModeBase.SelectedPolygonsAction {
        public SetFillAction() {
            super("Color");
            putValue(SHORT_DESCRIPTION, "Set the fill color for selected Polygons");
        }

        @Override
        protected void perform(List<Polygon> selected) {
            Color clr = selected.get(0).getFill() != null ? selected.get(0).getFill() : Color.BLACK;
            ColorChooserHijack.perform("Fill", clr, optColor -> optColor.ifPresent(color -> {
                for (Polygon poly : selected) {
                    poly.setFill(color);
                }
                refreshShadows();
                accessMapView().repaintFloor();
            }), peekAnchor());
        }
    }

    /**
     * A null fill tells the Region to use the colour tied to its type, so this undoes
     * SetFillAction.
     */
    private class ResetFillAction extends ModeBase.SelectedPolygonsAction {
        public ResetFillAction() {
            super("Reset Color");
            putValue(SHORT_DESCRIPTION, "Resets the fill color for the selected Polygons based on polygon type");
        }

        @Override
        protected void perform(List<Polygon> selected) {
            for (Polygon p : selected) {
                p.setFill(null);
            }
            refreshShadows();
            accessMapView().repaintFloor();
        }
    }

    @Override
    protected JComponent buildConsole() {
        return new Console();
    }

    /**
     * Three rows of controls: mode switches and list operations, show/hide/lock/delete/colour
     * actions, and type, shadow, normal and elevation settings. Each row registers its own
     * selection listener to enable or disable its buttons.
     */
    private class Console extends JComponent {
        private Console() {
            setLayout(new FlowLayout());

            add(buildSingleSelect());
            add(buildMultiSelect());

            add(buildShadows());
        }

        private JComponent buildSingleSelect() {
            ModeBase[] modes = new ModeBase[]{_instrument.getEditMode(), _instrument.getScaleMode(),
                    _instrument.getRotateMode()};

            final JComponent area = LAF.Area.clear(new FlowLayout());

            for (ModeBase mode : modes) {
                area.add(LAF.Button.common(new SetModeAction(mode)));
            }
            area.add(LAF.Label.common("|"));

            area.add(LAF.Button.common(new FillNegativeSpaceAction()));
            area.add(LAF.Label.common("|"));
            area.add(LAF.Button.common(new SimplifyPolygonAction()));

            area.add(LAF.Label.common("|"));
            area.add(LAF.Button.common(new ShiftPolygonLayerUpAction()));
            area.add(LAF.Button.common(new ShiftPolygonLayerDownAction()));

            area.add(Box.createHorizontalStrut(6));

            // Recomputes button states on every selection change. enabled starts true only for
            // exactly one selected Region. Once a button with one of the four listed texts is met
            // while the selection is non-empty, enabled becomes true and stays true for every
            // later component in the area, in add order. With two Regions selected, the mode
            // buttons are disabled and everything from "Fill Negative Space" onward is enabled.
            class Changer implements PolySelection.Listener {
                @Override
                public void updated(List<Polygon> d) {
                    boolean enabled = d.size() == 1;
                    for (Component comp : area.getComponents()) {

                        if (comp instanceof JButton) {
                            JButton button = (JButton) comp;

                            if ((button.getText().equalsIgnoreCase("Fill Negative Space")
                                    || button.getText().equalsIgnoreCase("Simplify")
                                    || button.getText().equalsIgnoreCase("Up")
                                    || button.getText().equalsIgnoreCase("Down")
                            ) &&
                                    !d.isEmpty()) {
                                enabled = true;
                            }

                        }
                        comp.setEnabled(enabled);
                    }
                }
            }

            _instrument.accessSelection().addChangeListener(new Changer());

            return area;
        }

        /**
         * A null entry becomes a 6-pixel gap. A separator label is placed before an action whose
         * NAME value is the same String object as "Hide", "Unlock" or "Passive" (compared with
         * ==).
         */
        private JComponent buildRow(Action[] actions) {
            JComponent area = LAF.Area.clear(new FlowLayout());

            for (Action action : actions) {
                if (null != action) {
                    Object name = action.getValue(Action.NAME);
                    if (name == "Hide" || name == "Unlock" || name == "Passive")
                        area.add(LAF.Label.common("|"));
                    area.add(LAF.Button.common(action));
                } else {
                    area.add(Box.createHorizontalStrut(6));
                }
            }

            return area;
        }

        private JComponent buildHeader(String header) {
            JComponent area = LAF.Area.clear(new FlowLayout());

            if (null != header) {
                area.add(LAF.Label.common(header));
            }

            return area;
        }

        private JComponent buildMultiSelect() {
            // Show is built with false and Hide with true, so the boolean passed to
            // VisibilityPolygonsAction is read as "hide", the reverse of its label.
            Action[] actions = new Action[]{new VisibilityPolygonsAction("Show", false),
                    new VisibilityPolygonsAction("Hide", true), null, new LockPolygonsAction("Lock", true),
                    new LockPolygonsAction("Unlock", false), null, new DeletePolygonsAction(), new SetFillAction(), new ResetFillAction()};

            JComponent area = buildRow(actions);

            _instrument.accessSelection().addChangeListener(new ModeBase.PolySelectionChanger(area));
            return area;
        }

        private JComponent buildShadows() {
            Action[] actions = new Action[]{new SetTypeAction(Polygon.Types.WALL),
                    new SetTypeAction(Polygon.Types.MASK), new SetTypeAction(Polygon.Types.EDGE), new SetTypeAction(Polygon.Types.DOOR), null,
                    new SetShadowsAction(true), new SetShadowsAction(false), null,
                    new ToggleNormalsAction(), null, new SetIncreaseElevationAction(), new SetDecreaseElevationAction(), null
            };

            JComponent area = buildRow(actions);

            _instrument.accessSelection().addChangeListener(new ModeBase.PolySelectionChanger(area));
            return area;
        }

        private class LockPolygonsAction extends SelectedPolygonsAction {
            private final boolean _lock;

            private LockPolygonsAction(String name, boolean lock) {
                super(name);
                _lock = lock;
            }

            @Override
            protected void perform(List<Polygon> selected) {
                for (Polygon poly : selected)
                    poly.setTranslationLock(_lock);
            }
        }

        private class DeletePolygonsAction extends SelectedPolygonsAction {
            private DeletePolygonsAction() {
                super("Delete");
            }

            @Override
            protected void perform(List<Polygon> selected) {
                deleteSelected();
            }
        }

        private class FillNegativeSpaceAction extends SelectedPolygonsAction {
            private FillNegativeSpaceAction() {
                super("Fill Negative Space");
            }


            /**
             * Builds new Regions from the map's negative space with the selected Regions as input,
             * appends them to the FOW list, and clears the selection and cached total bounds. The
             * map's hide-negative-space flag is set to false afterwards.
             */
            @Override
            public final void perform(List<Polygon> selected) {
                DMMapModel map = accessMapView().accessMap();

                ArrayList<Polygon> polys = GenericMapView.buildPolygonsFromNegativeSpace(map.getSize(), map,
                        selected);
                for (Polygon p : polys) {
                    map.getFOWPolygons().add(p);
                }

                map.resetNegativeSpace();
                map.setHideNegativeSpace(false);
                _instrument.clearSelection();
                _totalBounds.setFrame(0, 0, 0, 0);


                repaintInstrument();
                repaintMapView();

                _instrument._console.refresh();
            }
        }

        private class SimplifyPolygonAction extends SelectedPolygonsAction {
            private SimplifyPolygonAction() {
                super("Simplify");
            }


            /**
             * Replaces the selected Regions with simplified ones. Each result is pushed onto the
             * front of the list in turn, so results [P, Q] end up as Q, P at the head.
             */
            @Override
            public final void perform(List<Polygon> selected) {
                DMMapModel map = accessMapView().accessMap();

                ArrayList<Polygon> polys = GenericMapView.buildSimplifiedPolygons(map,
                        selected);

                map.getFOWPolygons().removeAll(selected); // remove selected polygons


                for (Polygon p : polys) {
                    map.getFOWPolygons().addFirst(p);
                }

                _instrument.clearSelection();
                _totalBounds.setFrame(0, 0, 0, 0);

                map.resetNegativeSpace();
                map.setHideNegativeSpace(false);


                _instrument._console.refresh();
                repaintInstrument();
                repaintMapView();
            }
        }

        private class ShiftPolygonLayerUpAction extends SelectedPolygonsAction {
            private ShiftPolygonLayerUpAction() {
                super("Front");
            }


            /**
             * Moves each selected Region one step toward the end of the FOW list by swapping it
             * with its neighbour. A Region already at the end stays put. For [A, B, C] with A and
             * B selected, B first swaps with C to give [A, C, B], then A swaps with C to give [C,
             * A, B].
             */
            @Override
            public final void perform(List<Polygon> selected) {
                DMMapModel map = accessMapView().accessMap();
                LinkedList<Polygon> polygons = map.getFOWPolygons();

                // A TreeMap keyed by list position allows swaps by index; its values() come back
                // in key order, so they rebuild the list in the new order.
                TreeMap<Integer, Polygon> sortable = new TreeMap<>();
                ArrayList<Integer> index = new ArrayList<>();

                int idx = 0;
                for (Polygon p : polygons) {
                    sortable.put(idx, p);
                    if (selected.contains(p)) index.add(idx);

                    idx++;
                }

                // Indices are processed in descending order, so each swap uses positions that no
                // earlier swap has changed.
                for (int j = index.size() - 1; j >= 0; j--) {
                    int i = index.get(j);
                    if (i < polygons.size() - 1) {
                        System.out.println("moving " + i + " to " + (i + 1));
                        Polygon p = sortable.get(i);
                        Polygon o = sortable.get(i + 1);
                        sortable.remove(i);
                        sortable.put(i, o);
                        sortable.remove(i + 1);
                        sortable.put(i + 1, p);
                    }
                }

                // The model's list is cleared and refilled in place, so anything holding a
                // reference to that list sees the new order.
                map.getFOWPolygons().clear();
                map.getFOWPolygons().addAll(sortable.values());

                _instrument._console.refresh();

                repaintInstrument();
                repaintMapView();
            }
        }

        private class ShiftPolygonLayerDownAction extends SelectedPolygonsAction {
            private ShiftPolygonLayerDownAction() {
                super("Back");
            }


            /**
             * Moves each selected Region one step toward the start of the list, in ascending index
             * order. A Region at index 0 stays put. For [A, B, C] with B and C selected, B swaps
             * with A to give [B, A, C], then C swaps with A to give [B, C, A].
             */
            @Override
            public final void perform(List<Polygon> selected) {
                DMMapModel map = accessMapView().accessMap();
                LinkedList<Polygon> polygons = map.getFOWPolygons();

                TreeMap<Integer, Polygon> sortable = new TreeMap<>();
                ArrayList<Integer> index = new ArrayList<>();

                int idx = 0;
                for (Polygon p : polygons) {
                    sortable.put(idx, p);
                    if (selected.contains(p)) index.add(idx);

                    idx++;
                }

                for (int i : index) {
                    if (i > 0) {
                        System.out.println("moving " + i + " to " + (i - 1));
                        Polygon p = sortable.get(i);
                        Polygon o = sortable.get(i - 1);
                        sortable.remove(i);
                        sortable.put(i, o);
                        sortable.remove(i - 1);
                        sortable.put(i - 1, p);
                    }
                }

                map.getFOWPolygons().clear();
                map.getFOWPolygons().addAll(sortable.values());

                _instrument._console.refresh();

                repaintInstrument();
                repaintMapView();
            }
        }
    }

}
