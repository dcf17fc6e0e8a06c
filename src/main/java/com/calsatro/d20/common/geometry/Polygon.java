/*
 * Models an editable outline made of knots, which are vertices in local coordinates, and segments
 * that join pairs of those knots. The outline is placed in world space by adding the _position
 * offset, and it can follow a map object's footprint through the Tethered callbacks. Editing
 * operations read and write shared state in a set order. determineSegment loads _activeSegment,
 * the split, extrude, extend and collapse methods then act on it, and splitSegmentAt or
 * getSegmentsAdjacentToKnot leave their results in _leftSegment and _rightSegment for the next
 * step to use. Bounds, extents and normals are cached and are only refreshed when calcBounds,
 * calcExpandedBounds or calcNormals is called after the knots change.
 */
package com.calsatro.d20.common.geometry;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.ColorProvider;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.Tethered;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public final class Polygon extends AbstractPolygon implements Tethered {
    /**
     * Moves the local origin to the centre of the moved object's footprint, so every knot keeps
     * its offset from that centre. Knot coordinates themselves are not changed.
     */
    @Override
    public void recognizeMobMoved(GenericMapObject mob) {
        Rectangle footprint = mob.getFootprint();
        _position.setLocation(footprint.getCenterX(), footprint.getCenterY());
    }

    @Override
    public void attach(GenericMapModel map) {
        // Uses contains to check for an existing entry first, so calling attach again on the same
        // map leaves a single entry in the map's polygon list.
        LinkedList<Polygon> polygonsOnMap = map.getPolygons();
        if (polygonsOnMap.contains(this))
            return;

        polygonsOnMap.add(this);
    }

    @Override
    public void detach(GenericMapModel map) {
        // LinkedList.remove removes only the first matching entry; a false result means no entry
        // matched, and that case is logged as an error.
        if (map.getPolygons().remove(this))
            lg.debug("Removed " + getName() + " from map: " + map);
        else
            lg.error("Failed to remove " + getName() + " from map: " + map);
    }

    private static final long serialVersionUID = 9026174087178424770L;
    private static final Logger lg = Logger.getLogger(Polygon.class);
    /**
     * Hit tolerance in coordinate units. determineSegment compares against it directly in local
     * space, and getSegmentUnderCursor divides it by the view scale.
     */
    private static final double DISTANCE = 6.0d;
    private static final double INFLATE = 5.0d;
    private static final double EXTEND_BUMP = 3.0d;

    private static final double EXTRUDE_BUMP = 4.0d;

    /**
     * Editing state toggled by enterEditMode and exitEditMode and reported by isInEditMode; a new
     * polygon starts in None.
     */
    private enum Modes {
        Edit, None;
    }

    /**
     * Offset from local to world space: localToWorldSpace adds it and worldToLocalSpace subtracts
     * it. getPosition and getTranslation return this same instance, so a caller that mutates the
     * returned point moves the polygon.
     */
    private final Point2D.Double _position = new Point2D.Double();
    /**
     * x holds the size and y the elevation, as read by getHeightSize and getHeightElevation. The
     * setters and increase/decrease build a new point, so a point fetched earlier by getHeight
     * does not see those changes.
     */
    private Point2D.Double _height = new Point2D.Double(0, 0);
    /**
     * Pivot in local space that scaleBy keeps fixed; centerAnchor places it at the centre of the
     * cached bounds.
     */
    private final Point2D.Double _anchor = new Point2D.Double();
    /**
     * Outline order of the vertices. Neighbour lookups wrap from the last knot to the first, so
     * the list is treated as a cycle.
     */
    private LinkedList<Knot> _knots = new LinkedList<>();
    /**
     * addKnot always appends here, even when the knot goes to the front of the knot list, so
     * segment order can differ from knot order. The list-position helpers still read neighbours by
     * position in this list.
     */
    private LinkedList<Segment> _segments = new LinkedList<>();
    private boolean _visible;
    private boolean _shadow;
    private boolean _showLabel;
    private boolean _showControl;
    private boolean _publicLabel;
    private boolean _translucent = false;
    private boolean _translationLock = false;
    private boolean _autoGen;
    private Color _fill;
    /**
     * Scratch results: getSegmentsAdjacentToKnot and splitSegmentAt write these, and deleteKnot
     * and extrudeActiveSegment read them immediately afterwards.
     */
    private transient Segment _leftSegment = new Segment();
    private transient Segment _rightSegment = new Segment();
    /**
     * True means addKnot puts new knots at the front of the knot list; false means it appends them
     * at the back.
     */
    private transient boolean _activeEnd = false;
    /**
     * determineSegment writes the knots it hits into this object. It does not select one of the
     * Segment objects held in _segments.
     */
    private transient Segment _activeSegment = new Segment();
    private transient Knot _activeKnot = null;
    /**
     * Reused by every determineSegment call to measure the distance from a point to each knot
     * pair.
     */
    private transient Line2D _line = new Line2D.Double();
    private transient Modes _mode = Modes.None;

    /**
     * The four deprecated constants use the no-argument constructor. They have no name, use the
     * clear colour and are flagged obsolete; setType never stores them and maps them to MASK
     * instead.
     */
    public enum Types {
        @Deprecated
        POLYGON_OCCLUDER,
        @Deprecated
        POLYGON_BLOCKER,
        @Deprecated
        POLYGON_OCCLUDER_BLOCKER,
        @Deprecated
        POLYGON_NEITHER,
        WALL("Wall", new Color(255, 165, 0)),
        MASK("Mask", Color.BLUE),
        EDGE("Edge", Color.GREEN),
        DOOR("Door", Color.MAGENTA);

        private final boolean _obsolete;
        private final String _name;
        private final Color _segmentColor;

        /**
         * Chains to the three-argument constructor with a null name, so toString falls back to the
         * constant's own identifier.
         */
        Types() {
            this(null, D20LF.C.CLEAR, true);
        }

        Types(String name, Color color) {
            this(name, color, false);
        }

        Types(String name, Color color, boolean obsolete) {
            _name = name;
            _segmentColor = color;
            _obsolete = obsolete;
        }

        @Override
        public String toString() {
            return null != _name ? _name : super.toString();
        }

        public boolean isObsolete() {
            return _obsolete;
        }

        public Color peekSegmentColor() {
            return _segmentColor;
        }

        /**
         * Returns a new array holding only the non-obsolete types, in the same order that
         * peekSubequentType cycles through.
         */
        public static Types[] peekValid() {
            return new Types[]{WALL, MASK, EDGE, DOOR};
        }

        /**
         * setType never stores an obsolete type, so the colour returned here always comes from one
         * of the four valid types.
         */
        public static ColorProvider segmentColorProvider() {
            return polygon -> polygon.getType().peekSegmentColor();
        }

        /**
         * EDGE polygons are drawn in their type colour and every other type gets the supplied
         * fill. A null fill is passed through unchanged.
         */
        public static ColorProvider edgeColorProvider(final Color fill) {
            return polygon -> {
                if (polygon.isEdge())
                    return polygon.getType().peekSegmentColor();
                else
                    return fill;
            };
        }
    }

    /**
     * Cycles WALL to MASK to EDGE to DOOR and back to WALL. Obsolete inputs log a warning and
     * restart at WALL. A null argument throws when the switch evaluates it.
     */
    public static Types peekSubequentType(Polygon.Types type) {
        switch (type) {
            case WALL:
                return Types.MASK;
            case MASK:
                return Types.EDGE;
            case EDGE:
                return Types.DOOR;
            case DOOR:
                return Types.WALL;
            default:
                lg.warn("Handling obsolete type: " + type);
                return Types.WALL;
        }
    }

    /**
     * getShareType derives one of these constants from _publicLabel, and the enabled flag matches
     * that boolean.
     */
    public enum ShareTypes {
        PRIVATE_LABEL("Private", false), PUBLIC_LABEL("Public", true);

        String name;
        boolean enabled;

        ShareTypes(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return null != name ? name : super.toString();
        }

        public static ShareTypes[] peekValid() {
            return new ShareTypes[]{PRIVATE_LABEL, PUBLIC_LABEL};
        }
    }

    public enum NormalTypes {NORMAL_INWARD, NORMAL_OUTWARD, UNDEFINED}

    /**
     * Starts as UNDEFINED and changes only through setNormalsInward or setNormalsOutward. It
     * records which of those was called last, not the winding that is actually present.
     */
    private NormalTypes _normalType = NormalTypes.UNDEFINED;
    private Polygon.Types _type;
    private transient boolean _beingTranslated = false;

    /**
     * Starts at the origin with the anchor at the origin, as a visible WALL with no fill and with
     * labels and controls hidden. Only the shadow flag comes from the caller; instance() passes
     * true.
     */
    public Polygon(boolean shadow) {
        _position.setLocation(0.0f, 0.0f);
        setAnchorTranslation(0.0f, 0.0f);
        _autoGen = false;

        _fill = null;
        _type = Polygon.Types.WALL;

        _visible = true;
        _shadow = shadow;
        _showControl = false;
        _showLabel = false;
        _publicLabel = false;
    }

    @Deprecated
    public Polygon() {
        this(true);
    }

    public static Polygon instance() {
        return new Polygon(true);
    }

    public Color getFill() {
        return _fill;
    }

    public void setFill(Color fill) {
        _fill = fill;
    }

    /**
     * The share type is not stored separately; it is read from the public-label flag on every
     * call.
     */
    public Polygon.ShareTypes getShareType() {
        if (isPublicLabel()) {
            return Polygon.ShareTypes.PUBLIC_LABEL;
        } else {
            return Polygon.ShareTypes.PRIVATE_LABEL;
        }
    }

    public void setShareType(boolean shared) {
        setPublicLabel(shared);
    }

    public Polygon.Types getType() {
        return _type;
    }

    public void setType(Polygon.Types type) {
        // An obsolete type is replaced by MASK and also switches shadow off. A null type throws
        // when isObsolete is called on it.
        if (!type.isObsolete()) {
            _type = type;
        } else {
            _type = Polygon.Types.MASK;
            _shadow = false;
            lg.info("Overriding obsolete type: " + type + " to:" + _type);
        }
    }

    /**
     * Reverses the winding while leaving the knot at index 0 in place. It swaps coordinates rather
     * than Knot objects, so ids and segment references stay attached to their objects. For five
     * knots A B C D E, count is 2, index 1 swaps with 4 and index 2 with 3, giving A E D C B. The
     * do-while runs at least once, so fewer than two knots makes get(1) throw.
     */
    public void reverseKnots() {
        int size = _knots.size();
        int cw = 1;
        int ccw = size - 1;
        boolean isEven = (size % 2 == 0); // even?
        int count = 0;
        if (isEven)
            count = size / 2;
        else
            count = (size - 1) / 2;

        // With two knots, count is 1 and cw equals ccw, so the single pass swaps the knot with
        // itself and nothing changes.
        do {
            Knot kCW = _knots.get(cw);
            Knot kCCW = _knots.get(ccw);
            double x = kCW.X();
            double y = kCW.Y();
            kCW.setKnot(kCCW.X(), kCCW.Y());
            kCCW.setKnot(x, y);
            cw++;
            ccw--;
        } while (--count > 0);
    }

    /**
     * Snapshots every segment's opaque flag, then writes the flags back in reverse list order, so
     * segment i receives the flag segment n-1-i had before.
     */
    public void reverseTransparencies() {
        LinkedList<Boolean> trans = new LinkedList<>();
        for (Segment segment : _segments) {
            trans.add(segment.isOpaque());
        }

        int index = 0;
        Iterator<Boolean> descItr = trans.descendingIterator();
        while (descItr.hasNext()) {
            Boolean opaque = descItr.next();
            Segment s = _segments.get(index);
            if (opaque)
                s.setOpaque();
            else
                s.setTransparent();
            index++;
        }
    }

    /**
     * Performs the same three steps as setNormalsOutward and differs only in the recorded type.
     * Each call reverses the winding, so the resulting normal direction depends on the winding
     * beforehand. calcNormals must run last because the normals come from the reversed knot
     * positions.
     */
    public void setNormalsInward() {
        _normalType = NormalTypes.NORMAL_INWARD;
        reverseKnots();
        reverseTransparencies();
        calcNormals();
    }

    public void setNormalsOutward() {
        _normalType = NormalTypes.NORMAL_OUTWARD;
        reverseKnots();
        reverseTransparencies();
        calcNormals();
    }

    /**
     * A counter-clockwise outline is routed through setNormalsInward and any other winding through
     * setNormalsOutward. Both calls reverse the knots, so the winding flips each time this is
     * called.
     */
    public void toggleNormals() {
        boolean ccw = MathUtilities.isCCW(this);
        if (ccw) {
            setNormalsInward();
        } else {
            setNormalsOutward();
        }
    }

    public boolean isInward() {
        return _normalType == NormalTypes.NORMAL_INWARD;
    }

    public boolean isOutward() {
        return _normalType == NormalTypes.NORMAL_OUTWARD;
    }

    public boolean isWall() {
        return _type == Polygon.Types.WALL;
    }

    public boolean isMask() {
        return _type == Polygon.Types.MASK;
    }

    public boolean isEdge() {
        return _type == Polygon.Types.EDGE;
    }

    public boolean isDoor() {
        return _type == Types.DOOR;
    }

    public boolean isVisible() {
        return _visible;
    }

    public void setVisible(boolean visible) {
        // While the translation lock is on, WALL and EDGE polygons ignore visibility changes; MASK
        // and DOOR polygons still change.
        if ((Polygon.Types.WALL == _type && _translationLock) || (Polygon.Types.EDGE == _type && _translationLock)) {
            return;
        }
        _visible = visible;
    }

    public boolean isShowLabel() {
        return _showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        _showLabel = showLabel;
    }

    public boolean isPublicLabel() {
        return _publicLabel;
    }

    public void setPublicLabel(boolean publicLabel) {
        _publicLabel = publicLabel;
    }

    public boolean isShowControl() {
        return _showControl;
    }

    public void setShowControl(boolean showControl) {
        _showControl = showControl;
    }

    public boolean isShadow() {
        return _shadow;
    }

    public void setShadow(boolean shadow) {
        _shadow = shadow;
    }

    /**
     * The old lists are cleared before being replaced, so any list a caller obtained earlier
     * through getKnots or getSegments is emptied as well.
     */
    public void clear() {
        _knots.clear();
        _knots = new LinkedList<>();
        _segments.clear();
        _segments = new LinkedList<>();
    }

    public boolean isTranslucent() {
        return _translucent;
    }

    public void setTranslucent(boolean lucent) {
        _translucent = lucent;
    }

    public boolean isTranslationLock() {
        return _translationLock;
    }

    public void setTranslationLock(boolean translationLock) {
        _translationLock = translationLock;
    }

	/* support gui and editing the polygon */

    public Modes getMode() {
        return _mode;
    }

    public boolean isInEditMode() {
        return getMode() == Modes.Edit;
    }

    public void exitEditMode() {
        _mode = Modes.None;
    }

    public void enterEditMode() {
        _mode = Modes.Edit;
    }

    public void beingTranslated(boolean drag) {
        _beingTranslated = drag;
    }

    public boolean isBeingTranslated() {
        return _beingTranslated;
    }

    /**
     * Returns the live position point, the same instance as getTranslation.
     */
    public Point2D.Double getPosition() {
        return _position;
    }

    /**
     * Returns the extents cached by the last calcBounds. After calcExpandedBounds these corners
     * stay inflated until calcBounds runs again.
     */
    public Point2D getUpperLeft() {
        return _minExtent;
    }

    public Point2D getLowerRight() {
        return _maxExtent;
    }

    public void setPosition(Point2D.Double position) {
        _position.setLocation(position);
    }

    public void translateBy(double dx, double dy) {
        _position.setLocation(_position.x + dx, _position.y + dy);
    }

    public void translateBy(Point2D.Double delta) {
        _position.setLocation(_position.x + delta.x, _position.y + delta.y);
    }

    /**
     * Moves the polygon so that the world-space top-left of its cached bounds lands on (x, y). For
     * example, local minimum (2,3) and position (10,10) give a world corner of (12,13); a target
     * of (20,20) gives dx 8 and dy 7, and the new position is (18,17). The deltas are rounded to
     * float.
     */
    public void translateRelativeToBounds(double x, double y) {
        Rectangle2D bounds = getBoundsTransformed();
        float dx = (float) (x - bounds.getX());
        float dy = (float) (y - bounds.getY());
        translateBy(dx, dy);
    }

    public void translateTo(double x, double y) {
        _position.setLocation(x, y);
    }

    public Point2D.Double getTranslation() {
        return _position;
    }

    public void setAnchorTranslation(double x, double y) {
        _anchor.setLocation(x, y);
    }

    public Point2D.Double getAnchorTranslation() {
        return _anchor;
    }

    /**
     * Builds translate(anchor)·scale·translate(-anchor), so the anchor stays fixed while knots
     * move away from or toward it. With anchor (10,0) and scale 2, knot (12,0) becomes (14,0).
     * Bounds and normals are not recomputed here, and a scale of exactly 1 skips the work.
     */
    public void scaleBy(float scale) {
        if (scale == 1.0f)
            return;

        Point2D anchor = getAnchorTranslation();
        AffineTransform t = new AffineTransform();
        t.setToIdentity();
        t.translate(anchor.getX(), anchor.getY());
        t.scale(scale, scale);
        t.translate(-anchor.getX(), -anchor.getY());

        transformPoints(t);
    }

    /**
     * Writes each transformed result back into the point returned by the knot's getPoint, reusing
     * Tp as the destination for every knot.
     */
    public void transformPoints(AffineTransform transform) {
        LinkedList<Knot> pKnots = getKnots();
        Point2D Tp = new Point2D.Double();
        for (Knot k : pKnots) {
            Point2D p = k.getPoint();
            transform.transform(p, Tp);
            p.setLocation(Tp);
        }
    }

    /**
     * Returns the anchor in world space as a new point.
     */
    public Point2D.Double getAnchorTranslated() {
        return localToWorldSpace(_anchor.x, _anchor.y);
    }

    /**
     * Reads the cached _bounds, so calcBounds must run first for the result to match the current
     * knots. The centre is rounded to float.
     */
    public void centerAnchor() {
        Rectangle2D bounds = getBounds();
        setAnchorTranslation((float) bounds.getCenterX(), (float) bounds.getCenterY());
    }

    private void markSegment(Segment segment) {
        Knot ks = segment.getSegStart();
        Knot ke = segment.getSegEnd();
        if ((ks != null) && (ke != null)) {
            // remark as part of segment
            for (Knot k : _knots) {
                k.makeAsPartOfSegment(false);
                if ((ks.X() == k.X() && ks.Y() == k.Y())) {
                    if (ks.isPartOfSegment())
                        k.makeAsPartOfSegment(true);
                } else if ((ke.X() == k.X() && ke.Y() == k.Y())) {
                    if (ke.isPartOfSegment())
                        k.makeAsPartOfSegment(true);
                }
            }

        }
    }

    /**
     * Tests only consecutive knot pairs, leaving out the closing edge. On a hit, every knot's
     * segment mark is cleared and then the active segment is marked.
     */
    public boolean determineSegment(Point2D pLocal) {
        boolean active = determineSegment(pLocal, _activeSegment, true);
        if (active) {
            resetSegmentMarks();
            _activeSegment.markSegmentActive(true);
        }
        return active;
    }

    /**
     * Same as determineSegment(Point2D), but also tests the closing edge from the last knot back
     * to the first.
     */
    public boolean determineSegmentByClosed(Point2D pLocal) {
        boolean active = determineSegment(pLocal, _activeSegment, false);
        if (active) {
            resetSegmentMarks();
            _activeSegment.markSegmentActive(true);
        }
        return active;
    }

    /**
     * Tests consecutive knot pairs in local space against DISTANCE and stops at the first hit,
     * whose knots go into segment. When open is false, the closing edge from last to first is tested too.
     */
    public boolean determineSegment(Point2D pLocal, Segment segment, boolean open) {
        // pLocal must already be in local space; the comparison is strict, so a point exactly
        // DISTANCE away does not count as a hit.
        boolean _onSegment = false;

        // With fewer than two knots no pair is tested and only the closing check below can
        // succeed.
        if (_knots.size() > 1) {
            Knot _kStart = _knots.get(0);
            for (Knot k1 : _knots.subList(1, _knots.size())) {
                Knot _kEnd = k1;
                _line.setLine(_kStart.getPoint(), _kEnd.getPoint());
                if (_line.ptSegDist(pLocal) < DISTANCE) {
                    segment.setSegStart(_kStart);
                    segment.setSegEnd(_kEnd);
                    _onSegment = true;
                    break;
                } else {
                    _kStart = _kEnd;
                }

            }
        }
        // With no knots, reading the last knot throws. With one knot, the closing edge runs from
        // the knot to itself, so this tests the point's distance to that single knot.
        if (!open && !_onSegment) {
            // complete Polygon as Closed
            Knot _kStart = _knots.get(_knots.size() - 1);
            Knot _kEnd = _knots.get(0);
            _line.setLine(_kStart.getPoint(), _kEnd.getPoint());
            if (_line.ptSegDist(pLocal) < DISTANCE) {
                segment.setSegStart(_kStart);
                segment.setSegEnd(_kEnd);
                _onSegment = true;
            }
        }

        return _onSegment;
    }

    public Segment getActiveSegment() {
        return _activeSegment;
    }

    /**
     * The field starts as a new Segment, so this is false only after setActiveSegment(null).
     */
    public boolean hasActiveSegment() {
        return null != _activeSegment;
    }

    public void setActiveSegment(Segment activeSegment) {
        _activeSegment = activeSegment;
    }

    /**
     * Works in world space, so the tolerance is divided by the view scale; at scale 2 the
     * tolerance is 3 units. Unlike determineSegment it returns an actual member of _segments: the
     * first one in list order within tolerance, or null if none is.
     */
    public Segment getSegmentUnderCursor(Point2D point, double scale) {
        Segment s = null;
        Line2D lineSeg = new Line2D.Double();
        double distance = DISTANCE / scale;
        for (Segment segment : _segments) {
            Point2D start = segment.peekStartPoint();
            Point2D end = segment.peekEndPoint();

            Point2D vPs = localToWorldSpace(start.getX(), start.getY());
            Point2D vPe = localToWorldSpace(end.getX(), end.getY());
            lineSeg.setLine(vPs, vPe);
            if (lineSeg.ptSegDist(point) < distance) {
                s = segment;
                break;
            }
        }
        return s;
    }

    /**
     * Replaces the list without recomputing bounds or normals, and the caller's list becomes the
     * polygon's own.
     */
    public void setKnots(LinkedList<Knot> knots) {
        _knots = knots;
    }

    public void setSegments(LinkedList<Segment> segments) {
        _segments = segments;
    }

    public LinkedList<Segment> getSegments() {
        return _segments;
    }

    public int getSegmentCount() {
        return _segments.size();
    }

    /**
     * Returns the first segment associated with both ids. When id1 equals id2, any segment
     * associated with that single id matches.
     */
    public Segment getSegment(int id1, int id2) {
        Segment s = null;
        for (Segment segment : _segments) {
            if (segment.isAssociatedWith(id1) && segment.isAssociatedWith(id2)) {
                s = segment;
                break;
            }
        }
        return s;
    }

    /**
     * Compares knots with equals. When respectOrderSequence is true only start-to-end direction
     * matches; otherwise either direction matches. Returns null when no segment matches, and a
     * segment with a null start knot throws.
     */
    public Segment getSegment(Knot k1, Knot k2, boolean respectOrderSequence) {
        Segment s = null;
        for (Segment segment : _segments) {
            Knot ks = segment.getSegStart();
            Knot ke = segment.getSegEnd();
            if (respectOrderSequence) {
                if (ks.equals(k1) && ke.equals(k2)) {
                    s = segment;
                } else {
                    continue;
                }
            } else {
                if ((ks.equals(k1) && ke.equals(k2)) || ks.equals(k2) && ke.equals(k1)) {
                    s = segment;
                } else {
                    continue;
                }
            }
            break;
        }
        return s;
    }

    /**
     * Clears the part-of-segment flag on every knot, giving a clean slate before a new segment is
     * marked.
     */
    public void resetSegmentMarks() {
        for (Knot k : _knots) {
            k.makeAsPartOfSegment(false);
        }
    }

    /**
     * Reports whether any knot still carries the part-of-segment mark.
     */
    public boolean isAnActiveSegment() {
        for (Knot k : _knots) {
            if (k.isPartOfSegment()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first segment, in list order, for which MathUtilities.whichSideOfSegment reports
     * 1 or 0; returns null if none does.
     */
    public Segment isPointOnRightSideBySegment(Point2D.Double p) {
        Segment seg = null;

        for (Segment segment : _segments) {
            int side = MathUtilities.whichSideOfSegment(segment, p);
            if (side == 1 || side == 0) {
                seg = segment;
                break;
            }
        }

        return seg;
    }

    /**
     * Uses the infinite line through each segment's endpoints rather than the segment itself, and
     * accepts only the value 1.
     */
    public Segment isPointOnRightSideBySide(Point2D.Double p) {
        Segment seg = null;

        for (Segment segment : _segments) {
            int side = MathUtilities.whichSideOfLine(segment.peekStartPoint(), segment.peekEndPoint(), p);
            if (side == 1) {
                seg = segment;
                break;
            }
        }

        return seg;
    }

    /**
     * Returns the first segment for which whichSideOfSegment reports -1, or null if none does.
     */
    public Segment isPointOnLeftSide(Point2D.Double p) {
        Segment seg = null;

        for (Segment segment : _segments) {
            int side = MathUtilities.whichSideOfSegment(segment, p);
            if (side == -1) {
                seg = segment;
                break;
            }
        }

        return seg;
    }

    /**
     * Activates the new knot, deactivates the previous last knot and makes the back the active
     * end. No segment is created here; addKnot adds one.
     */
    public Knot addKnotToEnd(double x, double y, int id) {
        Knot k = new Knot();
        k.setKnot(x, y);
        k.setId(id);
        k.activate();

        if (_knots.size() > 0) {
            Knot pk = _knots.getLast();
            if (pk != null) {
                pk.deactivate();
            }
        }

        _knots.addLast(k);
        setLastKnotAsActiveEnd();
        return k;
    }

    /**
     * Mirror of addKnotToEnd: the new knot becomes the first one and the front becomes the active
     * end.
     */
    public Knot addKnotToStart(double x, double y, int id) {
        Knot k = new Knot();
        k.setKnot(x, y);
        k.setId(id);
        k.activate();

        if (_knots.size() > 0) {
            Knot pk = _knots.getFirst();
            if (pk != null) {
                pk.deactivate();
            }
        }

        _knots.addFirst(k);
        setFirstKnotAsActiveEnd();
        return k;
    }

    /**
     * Copies only the coordinates of the given knot. The new knot gets a fresh id from the
     * provider, and the given Knot object itself is not inserted.
     */
    public Knot addKnot(Knot knot, Knot.Provider provider) {
        Point2D.Double p = knot.getPoint();
        return addKnot(p.x, p.y, provider.generateKnotId());
    }

    public Knot addKnot(double x, double y, Knot.Provider provider) {
        return addKnot(x, y, provider.generateKnotId());
    }

    /**
     * Inserts the knot at the active end and links it to its neighbour. At the front this creates
     * a segment (new, old first); at the back it creates (old last, new). The segment is always
     * appended to the end of _segments, and the very first knot gets no segment.
     */
    public Knot addKnot(double x, double y, int id) { // knot, id
        Knot k = null;
        if (isFirstKnotActive()) {
            k = addKnotToStart(x, y, id);
            if (_knots.size() > 1) {
                Segment seg = new Segment();
                Knot S = _knots.getFirst();
                Knot E = _knots.get(1);
                seg.pokeSegment(S, E);
                _segments.add(seg);
            }
        } else {
            k = addKnotToEnd(x, y, id);
            if (_knots.size() > 1) {
                Segment seg = new Segment();
                Knot S = _knots.get(_knots.size() - 2);
                Knot E = _knots.getLast();
                seg.pokeSegment(S, E);
                _segments.add(seg);
            }
        }
        return k;
    }

    /**
     * peekKnot returns null for an unknown id, and that null is passed straight to the new
     * segment.
     */
    public void addSegment(int sId, int eId) {
        Knot ks = peekKnot(sId);
        Knot ke = peekKnot(eId);
        addSegment(ks, ke);
    }

    public void addSegment(Knot s, Knot e) {
        Segment seg = new Segment();
        seg.pokeSegment(s, e);
        _segments.add(seg);
    }

    /**
     * Activates the given knot but does not deactivate a previously active one; a null knot
     * throws.
     */
    public void activateKnot(Knot knot) {
        _activeKnot = knot;
        _activeKnot.activate();
    }

    public void deleteActiveKnot() {
        if (_activeKnot != null) {
            deleteKnot(_activeKnot);
        }
    }

    public Knot getActiveKnot() {
        return _activeKnot;
    }

    /**
     * Removes the incoming segment, which runs from the left neighbour to the knot, and re-anchors
     * the outgoing segment at the end of the segment before it. For a triangle with segments AB,
     * BC, CA, deleting B removes AB, and BC becomes AC because the segment before AB wraps to CA,
     * whose end is A. The knot must have an incoming segment in that exact direction; otherwise
     * _leftSegment is null and the lookup of the segment to its left throws.
     */
    public void deleteKnot(Knot knot) {
        getSegmentsAdjacentToKnot(knot);
        Segment leftToLeft = getSegmentToLeft(_leftSegment);
        _segments.remove(_leftSegment);
        _knots.remove(knot);
        _rightSegment.pokeStartKnot(leftToLeft.getSegEnd());
    }

    /**
     * Always appends a last-to-first segment and does not check for one already present, so a
     * second call adds a duplicate.
     */
    public void close() {
        Segment seg = new Segment();
        seg.pokeSegment(_knots.getLast(), _knots.getFirst());
        _segments.add(seg);
    }

    /**
     * Walks the knots in reverse order and appends a fresh copy of each one, so the outline
     * doubles back on itself; close then joins the final copy to the first knot. With the back as
     * the active end, A B C becomes A B C B' A'. Each copy is added through addKnot, which links
     * it to its list neighbour, and addSegment then also links _activeKnot to it.
     */
    public void applyOpen(Knot.Provider provider) {
        LinkedList<Knot> temp = new LinkedList<>();
        temp = (LinkedList<Knot>) _knots.clone();
        Collections.reverse(temp);
        Knot P = temp.getFirst();
        // Create new knots in opposite order while connecting segements
        for (int i = 0; i < temp.size(); i++) {
            if (temp.get(i).equals(P)) {
                activateKnot(P);
            } else {
                Knot E = addKnot(temp.get(i), provider); // new knot
                addSegment(_activeKnot, E); // new segment
                P = E;
                activateKnot(P);
            }
        }
        close(); // create closing segment
    }

    /**
     * Links the new last knot from _activeKnot rather than from the previous last knot, which
     * allows a branch to start at any knot. If no knot was ever activated, the segment's start is
     * null.
     */
    public void addSegmentBranch(Point2D p, int id) {
        Segment seg = new Segment();
        Knot E = addKnotToEnd(p.getX(), p.getY(), id);
        seg.pokeSegment(_activeKnot, E);
        _segments.add(seg);
    }

    /**
     * Raises a rectangular bump over the middle half of the active segment. For (0,0) to (8,0)
     * with normal (0,1), length is 2. The splits give knots at 4, 2 and 6; sK then moves to (2,2),
     * and sp3 is set to (6,2). The result is (0,0),(2,0),(2,2),(6,2),(6,0),(8,0). The normal and
     * length are read before splitting because the splits replace the segment.
     */
    public void extrudeActiveSegment(Knot.Provider provider) {
        Knot S = _activeSegment.getSegStart();
        Knot E = _activeSegment.getSegEnd();

        Point2D normal = _activeSegment.peekNormal();
        double length = _activeSegment.computeLength() / 4.0f; // Two Knot Split
        // here.

        Knot sK = splitActiveSegment(provider); // extruded segment
        // Capture the halves produced by the first split now, because each later split overwrites
        // _leftSegment and _rightSegment.
        Segment leftSeg = _leftSegment;
        Segment rightSeg = _rightSegment;

        Knot sp1 = splitSegmentInHalf(leftSeg, provider);
        Knot sp2 = splitSegmentInHalf(rightSeg, provider);
        // old segment is still active here
        sK.setKnot(sp1.X() + normal.getX() * length, sp1.Y() + normal.getY() * length);
        Knot sp3 = splitSegmentInHalf(_leftSegment, provider); // half length
        sp3.setKnot(sp2.X() + normal.getX() * length, sp2.Y() + normal.getY() * length);
        resetSegmentMarks();
    }

    /**
     * Pushes the active segment outward by a third of its length along its normal and bridges the
     * gap with two new segments. For (0,0) to (6,0) with normal (0,1), the knots become k1 (0,0),
     * k3 (0,2), k4 (6,2), k2 (6,0), and the segments become k1k3, k3k4, k4k2.
     */
    public void extendActiveSegment(Knot.Provider provider) {
        if (_activeSegment == null)
            return;

        Knot k1 = _activeSegment.getSegStart();
        Knot k2 = _activeSegment.getSegEnd();

        int index = _knots.indexOf(k2);
        int segIndex = _segments.indexOf(_activeSegment);

        Knot k3 = new Knot(); // build knots
        k3.setId(provider.generateKnotId());
        Knot k4 = new Knot(); // build knots
        k4.setId(provider.generateKnotId());

        Point2D normal = _activeSegment.peekNormal();
        double length = _activeSegment.computeLength() / 3.0f;

        k3.setKnot(k1.X() + normal.getX() * length, k1.Y() + normal.getY() * length);
        k4.setKnot(k2.X() + normal.getX() * length, k2.Y() + normal.getY() * length);

        // Insert new extruded segment
        _activeSegment.disAssociate(k1, k2);
        // The active segment is reused as the moved edge, so its position in _segments anchors
        // where the bridge segments are inserted.
        _activeSegment.pokeSegment(k3, k4);

        // Reconnect other segments
        _knots.add(index, k3);
        // k4 must go directly before k2, and k2's index moved when k3 was inserted, so the index
        // is looked up again.
        index = _knots.indexOf(k2);
        _knots.add(index, k4);
        index = _knots.indexOf(k2);

        // Inserting at the old index shifts the active segment one place right, so k1k3 comes
        // before it.
        Segment newSeg = new Segment();
        newSeg.pokeSegment(k1, k3);
        _segments.add(segIndex, newSeg);
        // If the active segment is now last in the list, the index after it wraps to 0 and k4k2
        // goes to the front.
        int sa = getSegmentIndexAfter(_activeSegment);
        newSeg = new Segment();
        newSeg.pokeSegment(k4, k2);
        _segments.add(sa, newSeg);

        resetSegmentMarks();
    }

    /**
     * Wraps from the first segment to the last one. With a single segment it returns that same
     * segment; a segment not in the list gives index -1, and get(-2) throws.
     */
    private Segment getSegmentToLeft(Segment segment) {
        int index = _segments.indexOf(segment);

        if (index == 0) {
            return _segments.getLast();
        } else {
            if (index == _segments.size() - 1) {
                return _segments.get(_segments.size() - 2);
            } else {
                return _segments.get(index - 1);
            }
        }
    }

    /**
     * Wraps from the last segment to the first. Because index 0 is checked first, a list with only
     * one segment throws on get(1).
     */
    private Segment getSegmentToRight(Segment segment) {
        int index = _segments.indexOf(segment);

        if (index == 0) {
            return _segments.get(index + 1);
        } else {
            if (index == _segments.size() - 1) {
                return _segments.getFirst();
            } else {
                return _segments.get(index + 1);
            }
        }
    }

    private int getSegmentIndexBefore(Segment segment) {
        int index = _segments.indexOf(segment);
        if (index == 0) {
            return _segments.size() - 1;
        } else {
            if (index == _segments.size() - 1) {
                return index - 1;
            } else {
                return index - 1;
            }
        }
    }

    /**
     * Wraps to 0 after the last segment. For a single segment it returns 1, which is still a valid
     * insert position for add.
     */
    private int getSegmentIndexAfter(Segment segment) {
        int index = _segments.indexOf(segment);
        if (index == 0) {
            return index + 1;
        } else {
            if (index == _segments.size() - 1) {
                return 0;
            } else {
                return index + 1;
            }
        }
    }

    /**
     * Finds the neighbours by list position and requires exact direction, so either result is null
     * if no segment runs left-to-knot or knot-to-right.
     */
    private void getSegmentsAdjacentToKnot(Knot knot) {
        // knot being deleted
        int index = _knots.indexOf(knot);
        Knot lk = getKnotToTheLeft(index);
        Knot lr = getKnotToTheRight(index);

        _leftSegment = getSegment(lk, knot, true);
        _rightSegment = getSegment(knot, lr, true);
    }

    /**
     * Compares by identity rather than equals, unlike indexOf. A knot that is not in the list
     * yields the list size.
     */
    private int getKnotIndex(Knot knot) {
        int index = 0;
        for (Knot k : getKnots()) {
            if (k == knot) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Wraps index 0 to the last knot; for a single knot that is the knot itself.
     */
    public Knot getKnotToTheLeft(int index) {
        if (index == 0) {
            return _knots.getLast();
        } else {
            if (index == _knots.size() - 1) {
                return _knots.get(index - 1);
            } else {
                return _knots.get(index - 1);
            }
        }
    }

    /**
     * Wraps the last index to the first knot. Index 0 is checked first, so a single knot throws on
     * get(1).
     */
    public Knot getKnotToTheRight(int index) {
        if (index == 0) {
            return _knots.get(index + 1);
        } else {
            if (index == _knots.size() - 1) {
                return _knots.getFirst();
            } else {
                return _knots.get(index + 1);
            }
        }
    }

    /**
     * Splits at the midpoint and leaves the two halves in _leftSegment and _rightSegment.
     */
    public Knot splitActiveSegment(Knot.Provider provider) {
        return splitSegmentInHalf(_activeSegment, provider);
    }

    /**
     * Projects the world-space point onto the active segment in world space and converts the
     * result back to local space; every coordinate is rounded to float along the way.
     */
    public Knot splitActiveSegmentAt(Point2D.Double at, Knot.Provider provider) {
        Point2D.Double sP = localToWorldSpace((float) _activeSegment.getSegStart().X(), (float) _activeSegment.getSegStart().Y());
        Point2D.Double eP = localToWorldSpace((float) _activeSegment.getSegEnd().X(), (float) _activeSegment.getSegEnd().Y());

        Point2D.Double projection = MathUtilities.segmentIntersectProjection(sP, eP, at);
        projection = worldToLocalSpace((float) projection.getX(), (float) projection.getY());
        return splitSegmentAt(_activeSegment, projection, provider);
    }

    /**
     * Returns null for a null segment or one that is not in _segments. The new knot goes directly
     * before the segment's end knot. For the closing segment D to A that is index 0, which keeps
     * the cyclic order. Splitting AB at M in [AB, BC] yields [AM, MB, BC].
     */
    public Knot splitSegmentAt(Segment segment, Point2D.Double at, Knot.Provider provider) {
        Knot ks = null;
        if (segment != null) {
            // The old index is kept so the two halves take the place of the removed segment in the
            // list.
            int segIndex = _segments.indexOf(segment);
            if (segIndex < 0)
                return null;

            ks = new Knot(at.x, at.y);
            ks.setId(provider.generateKnotId());

            Knot kl = segment.getSegStart(); // New Knot is created as
            Knot kr = segment.getSegEnd(); // requested
            segment.disAssociate(kl, kr);
            _segments.remove(segment);

            // now insert new knot into, reconnect old knots
            int indexR = _knots.indexOf(kr);
            // Inserting before kr places the new knot between kl and kr, assuming kl directly
            // precedes kr in the list.
            _knots.add(indexR, ks);

            // reconstruct _rightSegment here by import of new knot
            _rightSegment = new Segment();
            _rightSegment.pokeSegment(ks, kr);
            _segments.add(segIndex, _rightSegment);

            // reconstruct _leftSegment here
            segIndex = _segments.indexOf(_rightSegment);
            // Inserting at the right half's index pushes it one place along, so the left half ends
            // up first.
            _leftSegment = new Segment();
            _leftSegment.pokeSegment(kl, ks);
            _segments.add(segIndex, _leftSegment);
            resetSegmentMarks();
        }

        return ks;
    }

    /**
     * Uses the midpoint of the segment's current endpoints in local space.
     */
    public Knot splitSegmentInHalf(Segment segment, Knot.Provider provider) {
        Point2D.Double midPoint = segment.peekMidPoint();
        return splitSegmentAt(segment, midPoint, provider);
    }

    /**
     * Copies knots cyclically, by identity, from splitKnot1 through splitKnot2 into a new closed
     * polygon, then deletes the copied interior knots from this one. For A B C D E split at B and
     * D, the new polygon is B C D and this one keeps A B D E. The new polygon starts at position
     * (0,0) and receives the raw local coordinates.
     */
    public Polygon splitPolygon(Knot splitKnot1, Knot splitKnot2, Knot.Provider provider) {
        Polygon newPolygon = Polygon.instance();
        LinkedList<Knot> oldKnots = new LinkedList<>();
        LinkedList<Knot> curKnots = getKnots();
        boolean hitKnot2 = false;

        // find slection of Knots to seperate
        Knot knot = splitKnot1;
        // A splitKnot1 that is not in the list gives the list size, and get then throws. The loop
        // ends only when splitKnot2 is reached by identity.
        int index = getKnotIndex(splitKnot1);
        do {
            knot = curKnots.get(index);
            newPolygon.addKnot(knot.X(), knot.Y(), provider);
            if (knot != splitKnot1 && knot != splitKnot2) {
                oldKnots.add(knot);
            }
            if (knot == splitKnot2) {
                hitKnot2 = true;
            } else {
                if (knot == curKnots.getLast()) {
                    index = 0;
                } else {
                    index++;
                }
            }
        } while (hitKnot2 == false);
        // close adds the chord from splitKnot2 back to splitKnot1, and the bounds and anchor are
        // refreshed before the new polygon is returned.
        newPolygon.close();
        newPolygon.calcBounds();
        newPolygon.centerAnchor();
        // remove the knots from receiver(this)
        for (Knot knot2 : oldKnots) {
            // Each deletion goes through deleteKnot, which joins the neighbouring segments so that
            // B and D end up connected directly.
            deleteKnot(knot2);
        }
        this.calcBounds();
        this.centerAnchor();
        return newPolygon;

    }

    /**
     * Returns 1 when a shared edge was found and merged, and 0 when none was found. The polygon
     * passed in is left unchanged. Knot ids are regenerated from the provider, and this polygon's
     * knot and segment lists are replaced entirely.
     */
    public int fusePolygonWith(Polygon polygon, Knot.Provider provider) {
        // compare / coponts of each poly
        // find first match and stop.

        int segmentsfused = 0;

        Point2D.Double recp1 = new Point2D.Double();
        Point2D.Double recp2 = new Point2D.Double();

        Point2D.Double donp1 = new Point2D.Double();
        Point2D.Double donp2 = new Point2D.Double();
        Segment donorSegment = null;
        Segment receiverSegment = null;

        // Searches for the first receiver segment whose world endpoints match a donor segment in
        // either direction, using MathUtilities.areEqual.
        for (Segment segment : getSegments()) {
            localToWorldSpace(segment.getSegStart().getPoint(), recp1);
            localToWorldSpace(segment.getSegEnd().getPoint(), recp2);
            for (Segment dSegment : polygon.getSegments()) {
                polygon.localToWorldSpace(dSegment.getSegStart().getPoint(), donp1);
                polygon.localToWorldSpace(dSegment.getSegEnd().getPoint(), donp2);
                if ((MathUtilities.areEqual(recp1, donp1) && MathUtilities.areEqual(recp2, donp2))
                        || (MathUtilities.areEqual(recp1, donp2) && MathUtilities.areEqual(recp2, donp1))) {
                    segmentsfused++;
                    donorSegment = dSegment;
                    receiverSegment = segment;
                    break;
                }
            }
            if (segmentsfused > 0) {
                break;
            }
        }

        if (segmentsfused > 0) {
            // build new polygon
            Polygon newPolygon = Polygon.instance();
			// Receiver knots are copied starting at the shared segment's end and continuing
			// cyclically through every knot, so the segment's start is copied last.
			Knot newKnot = null;
			LinkedList<Knot> knots = getKnots();
			
			// add recp knots
			int index = getKnotIndex(receiverSegment.getSegEnd());
			int indexSegEnd = index;
			int indexLast = getKnotIndex(knots.getLast());
			// Setting index to -1 on the last knot lets ++index wrap to 0.
			do {
				newKnot = knots.get(index);
				newPolygon.addKnot(newKnot, provider);
				if (index == indexLast) {
					index = -1;
				}
			} while (++index != indexSegEnd);
			
			// add donor knots
			knots = polygon.getKnots();
			// Donor knots are walked cyclically from the shared segment's start, skipping both
			// shared endpoints. Each is converted from donor local space to world space and then
			// into this polygon's local space.
			index = polygon.getKnotIndex(donorSegment.getSegStart());
			int indexSegStart = index;
			indexSegEnd = polygon.getKnotIndex(donorSegment.getSegEnd());
			indexLast = polygon.getKnotIndex(knots.getLast());
			do {
				if (index != indexSegStart && index != indexSegEnd) {
					newKnot = knots.get(index);
					polygon.localToWorldSpace(newKnot.getPoint(), recp2);
					worldToLocalSpace(recp2, recp1); // convert to recp1's local space
					newPolygon.addKnot(recp1.x, recp1.y, provider);
				}
				if (index == indexLast) {
					index = -1;
				}
			} while (++index != indexSegStart);

            // close joins the last donor knot back to the first receiver knot, finishing the
            // merged outline.
            newPolygon.close();
            setKnots(newPolygon.getKnots());
            setSegments(newPolygon.getSegments());
            calcBounds();
            calcNormals();
            // Keeps the text before the first underscore and appends _fuse: "room_3" becomes
            // "room_fuse" and "room" becomes "room_fuse". An underscore at index 0 is not treated
            // as a separator, so "_x" becomes "_x_fuse".
            String name = getName();
            int underscore = name.indexOf('_');
            if (underscore > 0) {
                setName(name.substring(0, underscore) + "_fuse");
            } else {
                setName(name + "_fuse");
            }
        }

        return segmentsfused;
    }

    /**
     * Finds a shared edge the same way as fusePolygonWith but edits this polygon in place. It
     * removes the receiver segment, keeps the existing knots and ids, and does not rename the
     * polygon.
     */
    public int fusePolygonWith2(Polygon polygon, Knot.Provider provider) {

        Point2D.Double recp1 = new Point2D.Double();
        Point2D.Double recp2 = new Point2D.Double();

        Point2D.Double donp1 = new Point2D.Double();
        Point2D.Double donp2 = new Point2D.Double();
        int segmentsfused = 0;
        Segment donorSegment = null;
        Segment receiverSegment = null;

        for (Segment segment : getSegments()) {
            localToWorldSpace(segment.getSegStart().getPoint(), recp1);
            localToWorldSpace(segment.getSegEnd().getPoint(), recp2);
            for (Segment dSegment : polygon.getSegments()) {
                polygon.localToWorldSpace(dSegment.getSegStart().getPoint(), donp1);
                polygon.localToWorldSpace(dSegment.getSegEnd().getPoint(), donp2);
                if ((MathUtilities.areEqual(recp1, donp1) && MathUtilities.areEqual(recp2, donp2))
                        || (MathUtilities.areEqual(recp1, donp2) && MathUtilities.areEqual(recp2, donp1))) {
                    segmentsfused++;
                    donorSegment = dSegment;
                    receiverSegment = segment;
                    break;
                }
            }
            if (segmentsfused > 0) {
                break;
            }
        }
        // now we remove receiver segment
        if (segmentsfused > 0) {
            // Only the segment is removed; both of its knots stay in the list.
            eraseSegment(receiverSegment);

            for (Segment donSegment : polygon.getSegments()) {
                Knot ks = donSegment.getSegStart();
                polygon.localToWorldSpace(ks.getPoint(), recp1);
                worldToLocalSpace(recp1, recp2);

                Knot ke = donSegment.getSegEnd();
                polygon.localToWorldSpace(ke.getPoint(), donp1);
                worldToLocalSpace(donp1, donp2);
            }

            // now we add all donor knots except those of the shared segment
            LinkedList<Knot> donorknots = polygon.getKnots();
            // Donor knots are appended in donor list order through addKnot, and knots matching the
            // shared endpoints by equals are skipped.
            for (Knot knot : donorknots) {
                if (!knot.equals(donorSegment.getSegStart()) && !knot.equals(donorSegment.getSegEnd())) {
                    polygon.localToWorldSpace(knot.getPoint(), recp2);
                    worldToLocalSpace(recp2, recp1);
                    addKnot(recp1.x, recp1.y, provider);
                }
            }

            // close then adds a segment from the new last knot to the first knot.
            close();
            calcBounds();
            calcNormals();
        }
        return segmentsfused;
    }

    /**
     * Always returns true. It acts on the _activeSegment object itself.
     */
    public boolean toggleSegmentOpaque() {
        resetSegmentMarks();
        _activeSegment.toggleOpaque();
        return true;
    }

    /**
     * Deletes the active segment's end knot, which merges the segment with the one that follows
     * it. Always returns false.
     */
    public boolean deleteActiveSegment() {
        resetSegmentMarks();
        Knot kr = _activeSegment.getSegEnd();
        deleteKnot(kr);
        return false;
    }

    /**
     * Disassociates both endpoints and drops the segment from the list; the knots are kept.
     */
    public void eraseSegment(Segment segment) {
        resetSegmentMarks();
        Knot kr = segment.getSegEnd();
        Knot kl = segment.getSegStart();
        segment.disAssociate(kl, kr);
        _segments.remove(segment);
    }

    /**
     * Replaces the active segment and both of its knots with a single knot at its midpoint. For A
     * B C D with active segment BC, the result is knots A M D and segments AM, MD. The
     * neighbouring segments are found by list position.
     */
    public void collapseActiveSegment() {
        Point2D midPoint = _activeSegment.peekMidPoint();
        Knot midKnot = new Knot(midPoint.getX(), midPoint.getY());
        Segment left = getSegmentToLeft(_activeSegment);
        Segment right = getSegmentToRight(_activeSegment);

        _activeSegment.disAssociate(_activeSegment.getSegStart(), _activeSegment.getSegEnd());

        Knot kl = left.getSegEnd();
        Knot kr = right.getSegStart();
        _activeSegment.disAssociate(kl, kr);

        // Inserting before kr keeps the midpoint knot where the collapsed edge was, after kl and
        // kr are removed.
        int indexR = _knots.indexOf(kr); // midKnot only at center
        _knots.add(indexR, midKnot);

        _knots.remove(kl);
        _knots.remove(kr);

        // Redirecting the neighbouring segments to the midpoint knot closes the gap left by the
        // removed knots.
        left.pokeEndKnot(midKnot);
        right.pokeStartKnot(midKnot);
        _segments.remove(_activeSegment);
        resetSegmentMarks();
    }

    /**
     * True if the active segment ends at the last knot or starts at the first knot, compared with
     * equals.
     */
    public boolean isEndSegment() {
        Knot kr = _activeSegment.getSegEnd();
        if (kr.equals(_knots.getLast())) {
            return true;
        }
        Knot kl = _activeSegment.getSegStart();
        if (kl.equals(_knots.getFirst())) {
            return true;
        }
        return false;
    }

    public boolean isFirstKnotActive() {
        return _activeEnd;
    }

    public void setFirstKnotAsActiveEnd() {
        _activeEnd = true;
    }

    public void setLastKnotAsActiveEnd() {
        _activeEnd = false;
    }

    /**
     * Activates the knot at the new active end and deactivates the other end. With a single knot,
     * first and last are the same knot, so it ends up deactivated.
     */
    public void toggleActiveEndKnot() {
        _activeEnd = !_activeEnd;
        if (_activeEnd) {
            if (_knots.size() > 0) {
                Knot pk = _knots.getFirst();
                if (pk != null) {
                    pk.activate();
                }
                pk = _knots.getLast();
                if (pk != null) {
                    pk.deactivate();
                }
            }

        } else {
            if (_knots.size() > 0) {
                Knot pk = _knots.getLast();
                if (pk != null) {
                    pk.activate();
                }
                pk = _knots.getFirst();
                if (pk != null) {
                    pk.deactivate();
                }
            }
        }

    }

    public int size() {
        return _knots.size();
    }

    public LinkedList<Knot> getKnots() {
        return _knots;
    }

    /**
     * Returns a new list of copies made by copyKnot.
     */
    public LinkedList<Knot> copyKnots() {
        LinkedList<Knot> knots = new LinkedList<>();
        for (Knot knot : _knots) {
            knots.add(knot.copyKnot());
        }
        return knots;
    }

    /**
     * Linear scan by id that returns the first match, or null if no knot has that id.
     */
    public Knot peekKnot(int id) {
        Knot k = null;
        for (Knot knot : _knots) {
            if (knot.getId() == id) {
                k = knot;
                break;
            }
        }
        return k;
    }

    /**
     * Throws for an index outside the list.
     */
    public Knot peekKnotByIndex(int index) {
        return _knots.get(index);
    }

    public int peekKnotCount() {
        return _knots.size();
    }

    /**
     * This size feeds both the knot picking box in getKnotUnderCursor and the margin in
     * calcExpandedBounds.
     */
    public void setKnotSize(int size) {
        _knotIconSize = size;
    }

    public Knot getKnotUnderCursor(Point2D viewPoint) {
        return getKnotUnderCursor(viewPoint, 1.0);
    }

    /**
     * Returns the first knot, in list order, whose picking square contains the world-space point.
     */
    public Knot getKnotUnderCursor(Point2D point, double scale) {
        // The half-size is the icon size times the grid scale divided by the view scale; for
        // example 4 times 10 divided by 2 gives 20.
        double hs = _knotIconSize * Rules.getInstance().getAbstractApp().accessMapView().getGridScale() / scale;
        for (Knot k : _knots) {
            Point2D.Double wP = localToWorldSpace((float) k.X(), (float) k.Y());
            // Passing the centre and a corner offset by hs in each direction yields a square 2·hs
            // wide centred on the knot.
            _pickingRectangle.setFrameFromCenter(wP.getX(), wP.getY(), wP.getX() + hs, wP.getY() + hs);
            if (_pickingRectangle.contains(point)) {
                return k;
            }

        }
        return null;
    }

    public Point2D.Double getHeight() {
        return _height;
    }

    /**
     * Elevation is stored in y and returned boxed.
     */
    public Double getHeightElevation() {
        return _height.y;
    }

    /**
     * Size is stored in x and returned boxed.
     */
    public Double getHeightSize() {
        return _height.x;
    }

    /**
     * Stores the caller's point itself, so later changes the caller makes to it change this
     * polygon's height.
     */
    public void setHeight(Point2D.Double height) {
        _height = height;
    }

    public void setHeightElevation(Double height) {
        _height = new Point2D.Double(_height.x, height);
    }

    public void setHeightSize(Double size) {
        _height = new Point2D.Double(size, _height.y);
    }

    /**
     * Raises the elevation by 1 by replacing the point; size is unchanged.
     */
    public void increaseHeight() {
        _height = new Point2D.Double(_height.x, _height.y + 1.0d);
    }

    public void decreaseHeight() {
        _height = new Point2D.Double(_height.x, _height.y - 1.0d);
    }

    public Rectangle2D getBounds() {
        return _bounds;
    }

    /**
     * Shifts the cached local bounds by the position into a new float rectangle; calcBounds must
     * have run first.
     */
    public Rectangle2D getBoundsTransformed() {
        Rectangle2D tBounds = new Rectangle2D.Float();
        tBounds.setFrame(_bounds.getMinX() + _position.x, _bounds.getMinY() + _position.y, _bounds.getWidth(), _bounds.getHeight());

        return tBounds;
    }

    public Rectangle2D getExpandedBounds() {
        return _expandedBounds;
    }

    /**
     * Scans all knots for the minimum and maximum x and y, stores them in _minExtent and
     * _maxExtent, and builds _bounds from that diagonal.
     */
    @Override
    public Rectangle2D calcBounds() {
        // The start values lose to any real coordinate. With no knots they remain in place, and
        // the bounds span roughly the whole long range.
        _minExtent.setLocation(Long.MAX_VALUE, Long.MAX_VALUE);
        _maxExtent.setLocation(Long.MIN_VALUE, Long.MIN_VALUE);
        for (Knot k : _knots) {
            double x = _minExtent.getX();

            if (k.X() < x) {
                x = k.X();
            }

            double y = _minExtent.getY();
            if (k.Y() < y) {
                y = k.Y();
            }
            _minExtent.setLocation(x, y);

            x = _maxExtent.getX();

            if (k.X() > x) {
                x = k.X();
            }

            y = _maxExtent.getY();
            if (k.Y() > y) {
                y = k.Y();
            }
            _maxExtent.setLocation(x, y);
        }

        // give degenerate (flat) bounds a minimal thickness
        if (_minExtent.getY() == _maxExtent.getY()) {
            // A horizontal run such as (0,5) to (10,5) becomes (0,4.95) to (10,5.05). A single
            // knot also takes this branch alone, because it is checked first, so its bounds get
            // height but zero width.
            double x = _minExtent.getX();
            double y = _minExtent.getY();
            _minExtent.setLocation(x, y - 0.05);
            x = _maxExtent.getX();
            y = _maxExtent.getY();
            _maxExtent.setLocation(x, y + 0.05);
        } else if (_minExtent.getX() == _maxExtent.getX()) {
            // A vertical run such as (3,0) to (3,8) widens to x from 2.95 to 3.05.
            double x = _minExtent.getX();
            double y = _minExtent.getY();
            _minExtent.setLocation(x - 0.05, y);
            x = _maxExtent.getX();
            y = _maxExtent.getY();
            _maxExtent.setLocation(x + 0.05, y);
        }

        // The diagonal is normalised by the library, so the rectangle always has non-negative
        // size.
        _bounds.setFrameFromDiagonal(_minExtent, _maxExtent);

        return _bounds;
    }

    /**
     * Recomputes the bounds and then inflates the extents in place on every side. The extents are
     * left inflated, so getUpperLeft and getLowerRight report the expanded corners while _bounds
     * stays tight.
     */
    @Override
    public Rectangle2D calcExpandedBounds() {
        calcBounds();

        // The margin is the icon size times the grid scale times 5; an icon of 4 on a grid scale
        // of 10 gives 200.
        int h = _knotIconSize * Rules.getInstance().getAbstractApp().accessMapView().getGridScale() * 5;
        _minExtent.setLocation(_minExtent.getX() - h, _minExtent.getY() - h);
        _maxExtent.setLocation(_maxExtent.getX() + h, _maxExtent.getY() + h);
        _expandedBounds.setFrameFromDiagonal(_minExtent, _maxExtent);
        return _expandedBounds;
    }

    /**
     * Tests against the cached tight bounds with no extra margin.
     */
    public boolean isPointInBounds(double x, double y) {
        return isPointInExpandedBounds(x, y, 0.0f);
    }

    /**
     * Grows the cached local bounds by expandDistance on each side, moves them to world space and
     * tests the point. As with Rectangle2D, a point on the right or bottom edge is outside.
     */
    public boolean isPointInExpandedBounds(double x, double y, double expandDistance) {
        Rectangle2D mBounds = new Rectangle2D.Float();
        Point2D.Double vMin = localToWorldSpace((float) _bounds.getMinX() - expandDistance, (float) _bounds.getMinY() - expandDistance);
        Point2D.Double vMax = localToWorldSpace((float) _bounds.getMaxX() + expandDistance, (float) _bounds.getMaxY() + expandDistance);
        Point2D.Double wPoint = new Point2D.Double(x, y);
        mBounds.setFrameFromDiagonal(vMin, vMax);

        return mBounds.contains(wPoint);
    }

    /**
     * Even-odd ray cast in local space. Each edge that spans the point's y and crosses to the left
     * of x flips the result, and j trails i so the closing edge is included. With no knots the
     * result is false.
     */
    public boolean isPointInPolygonLocalSpace(double x, double y) {
        int polySides = peekKnotCount();
        boolean oddNodes = false;

        int j = polySides - 1;
        for (int i = 0; i < polySides; i++) {
            Point2D pi = _knots.get(i).getPoint();
            Point2D pj = _knots.get(j).getPoint();
            // One endpoint lies strictly below y and the other at or above it, so the two y values
            // differ and the division below cannot be by zero.
            if (((pi.getY() < y) && (pj.getY() >= y) || (pj.getY() < y) && (pi.getY() >= y)) && ((pi.getX() <= x) || (pj.getX() <= x))) {
                // Computes the x where the edge meets the horizontal line through y and counts the
                // crossing only if it lies left of the point.
                if ((pi.getX() + (y - pi.getY()) / (pj.getY() - pi.getY()) * (pj.getX() - pi.getX()) < x)) {
                    oddNodes = !oddNodes;
                }
            }
            j = i;
        }

        return oddNodes;
    }

    /**
     * Converts the world point to local space first, because the ray cast works on local knot
     * coordinates.
     */
    public boolean isPointInPolygon(double x, double y) {
        Point2D.Double pM = worldToLocalSpace(x, y);
        return isPointInPolygonLocalSpace(pM.x, pM.y);
    }

    /**
     * The transform is a pure translation by the position; rotation and scale are not applied.
     */
    public Point2D.Double localToWorldSpace(double x, double y) {
        Point2D.Double wPoint = new Point2D.Double(x + _position.x, y + _position.y);
        return wPoint;
    }

    public void localToWorldSpace(Point2D.Double local, Point2D.Double world) {
        world.setLocation(local.x + _position.x, local.y + _position.y);
    }

    public Point2D.Double worldToLocalSpace(double x, double y) {
        Point2D.Double wPoint = new Point2D.Double(x - _position.x, y - _position.y);
        return wPoint;
    }

    public void worldToLocalSpace(Point2D.Double world, Point2D.Double local) {
        local.setLocation(world.x - _position.x, world.y - _position.y);
    }

    /**
     * View space is computed the same way as world space here, by adding the position.
     */
    public Point2D localToViewSpace(double x, double y) {
        return new Point2D.Double(x + _position.x, y + _position.y);
    }

    public Point2D viewToLocalSpace(double x, double y) {
        return new Point2D.Double(x - _position.x, y - _position.y);
    }

    /**
     * Each segment recomputes its own normal; call this after knots move or the winding changes.
     */
    public void calcNormals() {
        for (Segment segment : _segments) {
            segment.calcNormal();
        }
    }

    /**
     * Only deactivates the knots; none are removed.
     */
    public void clearAllKnots() {
        for (Knot k : _knots) {
            k.deactivate();
        }
    }

    /**
     * With debug logging on, appends the winding and then each knot and each segment on its own
     * line. A null name throws in the StringBuilder constructor.
     */
    @Override
    public String toString() {
        StringBuilder ts = new StringBuilder(getName());
        ts.append(" [").append(_type).append(']');

        // Computing the winding and listing every knot is skipped unless debug output is enabled.
        if (lg.isDebugEnabled()) {
            if (MathUtilities.isCCW(this)) {
                ts.append(" CCW");
            } else {
                ts.append(" CW");
            }
            ts.append('\n');

            for (Knot k : _knots)
                ts.append(k).append('\n');

            ts.append('\n');
            for (Segment seg : _segments)
                ts.append(seg).append('\n');
        }

        return ts.toString();
    }

    public boolean isAutoGen() {
        return _autoGen;
    }

    public void setAutoGen(boolean autoGen) {
        _autoGen = autoGen;
    }

    /* PAINT ROUTINES */
    private static Map<Integer, Font> _fonts = new HashMap<>();

    /**
     * The font size is pixelsPerCell/6, using integer division, capped at 22: 60 gives 10 and 200
     * gives 22. The static cache holds one size at a time and is shared by every polygon.
     */
    private static Font peekFont(int pixelsPerCell) {
        int fSize = Math.min(pixelsPerCell / 6, 22);

        Integer key = fSize;
        Font f = _fonts.get(key);
        // On a miss the map is emptied before the new size is stored, so at most one font is ever
        // cached.
        if (null == f) {
            _fonts.clear();// clean out old sizes
            f = D20LF.F.common(fSize);
            _fonts.put(key, f);
        }
        return f;
    }

    /**
     * Draws the bottom label and then the top label, centred on the bounds. Both strings must be
     * non-null because isEmpty is called on them before any null check. A fully transparent border
     * colour switches the text to white.
     */
    public static void paintLabels(Graphics2D g2, Rectangle2D.Double mobBounds, int pixelsPerCell, Color borderColor, String topLabel, String bottomLabel, String typeLabel) {
        Font f = null;
        boolean paintType = false;

        if (!bottomLabel.isEmpty()) {
            String label = bottomLabel;
            if (null == label) {
                return;
            }
            double bx = mobBounds.x + (mobBounds.width / 2);
            // The bottom label is centred three font sizes below the top edge: with font 10 and
            // bounds y of 100, by is 132.
            double by = mobBounds.y + 2 + (3 * peekFont(pixelsPerCell).getSize());
            f = peekFont(pixelsPerCell);
            if (borderColor.getAlpha() != 0)
                paintLabel(g2, label, bx, by, f, borderColor, false);
            else {
                Color c = new Color(255, 255, 255); // white
                paintLabel(g2, label, bx, by, f, c, false);
            }
        }

        if (!topLabel.isEmpty()) {
            String label = topLabel;
            if (null == label && null == typeLabel) {
                label = "";
            }
            double bx = mobBounds.x + (mobBounds.width / 2);
            // The top label is centred one font size plus 4 below the top edge: with font 10 and
            // bounds y of 100, by is 114.
            double by = mobBounds.y + 4 + peekFont(pixelsPerCell).getSize();
            if (null == f) {
                f = peekFont(pixelsPerCell);
            }
            if (borderColor.getAlpha() != 0)
                paintLabel(g2, label, bx, by, f, borderColor, true);
            else {
                Color c = new Color(255, 255, 255); // white
                paintLabel(g2, label, bx, by, f, c, true);
            }
        }

        if (!typeLabel.isEmpty() && paintType) {
            String label = typeLabel;
            if (null == label) {
                label = "";
            }
            double bx = mobBounds.x + (mobBounds.width / 2);
            double by = mobBounds.y - 2; // top of visual bounds
            if (null == f) {
                f = peekFont(pixelsPerCell);
            }
            if (borderColor.getAlpha() != 0)
                paintLabel(g2, label, bx, by, f, borderColor, true);
            else {
                Color c = new Color(255, 255, 255); // white
                paintLabel(g2, label, bx, by, f, c, true);
            }
        }
    }

    /**
     * Shifts the box and the text together by a quarter of the text height, down for the top label
     * and up for the bottom one. It paints a translucent background box and then the text over it.
     */
    private static void paintLabel(Graphics2D g2, String label, double bx, double by, Font f, Color borderColor, boolean top) {
        Rectangle2D.Double rect = getLabelRect(bx, by, label, f);
        if (top) {
            double dY = rect.height / 4;
            rect.y += dY;
            by += dY;
        } else {
            double dY = -rect.height / 4;
            rect.y += dY;
            by += dY;
        }

        // The background uses a colour that contrasts with the text colour, at alpha 150 so the
        // map shows through.
        Color bg = D20LF.C.getContrastingColor(borderColor);
        g2.setColor(D20LF.C.withAlpha(bg, 150));
        g2.fill(rect);

        paintLabel2D(g2, bx, by, label, f, borderColor);
    }

    /**
     * A 1×1 off-screen image whose Graphics supplies FontMetrics without needing a real drawing
     * surface.
     */
    private final static Graphics _metricsGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();

    /**
     * Width is the string width and height is the maximum ascent plus maximum descent, centred on
     * (x, y); the half-width uses integer division.
     */
    public static Rectangle2D.Double getLabelRect(double x, double y, String text, Font font) {
        FontMetrics metrics = _metricsGraphics.getFontMetrics(font);

        Dimension size = new Dimension(metrics.stringWidth(text), metrics.getMaxAscent() + metrics.getMaxDescent());

        return new Rectangle2D.Double(x - size.width / 2, y - size.height / 2, size.width, size.height);
    }

    /**
     * Draws on a copy of the Graphics so the antialiasing, font and colour settings do not leak to
     * the caller. The copy is disposed afterwards.
     */
    public static void paintLabel2D(Graphics g, double x, double y, String text, Font font, Color color) {
        FontMetrics metrics = _metricsGraphics.getFontMetrics(font);

        Dimension size = new Dimension(metrics.stringWidth(text), metrics.getMaxAscent() + metrics.getMaxDescent());

        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setFont(font);
        g2.setColor(color);
        // Adding half the maximum ascent to y places the baseline so the text sits roughly centred
        // vertically on y.
        g2.drawString(text, (float) (x - size.width / 2), (float) (y + metrics.getMaxAscent() / 2));
        g2.dispose();
    }

    /**
     * The shape is given relative to viewCenter. The transform, stroke and colour are saved first
     * so the caller's Graphics state comes back unchanged.
     */
    public static void drawControl(Graphics2D g2, Shape shape, Color fill, Color draw, Point2D.Double viewCenter, boolean visible) {
        AffineTransform at = g2.getTransform();
        Stroke s = g2.getStroke();
        Color c = g2.getColor();

        g2.translate(viewCenter.getX(), viewCenter.getY());
        g2.setPaint(fill);
        g2.fill(shape);
        g2.setColor(draw);
        g2.draw(shape);

        // Restoring with setColor also resets the paint that setPaint changed.
        g2.setTransform(at);
        g2.setStroke(s);
        g2.setColor(c);
    }
}
