/*
 * Holds an area on the map as a set of grid cells plus a finer mesh of sample points covering each
 * cell at the map view's segmentation step. Each toggle of a cell updates the mesh through
 * addToMesh or removeFromMesh. calcaulateBounds caches a rectangle around the mesh, and
 * isCellCovered uses it as a quick range check before testing mesh points. When tethered,
 * recognizeMobMoved shifts every cell so the origin follows the center of a moving object's
 * footprint. attach and detach add the template to, or drop it from, a map's template list,
 * matched by equals over its content.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.Tethered;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public final class MapTemplate implements Serializable, Tethered {
    private static final long serialVersionUID = 283905275803210164L;
    private static final Logger logger = Logger.getLogger(MapTemplate.class);
    private Tethered _tether;
    private Long _ownerUIN;
    private Long _tetheredUIN;
    private String id;
    private String owner;

    /**
     * Does nothing without an origin, a mob or a tethered UIN, or when the origin already sits at
     * the footprint center.
     */
    @Override
    public void recognizeMobMoved(GenericMapObject tetherMob) {
        if (this.getOrigin() == null) {
            return;
        }

        if (tetherMob == null || this.getTetheredUIN() == null) {
            return;
        }

        // The template follows the center of the mob's footprint
        Point2D.Double endPoint = new Point2D.Double(tetherMob.getLocation().getX(), tetherMob.getLocation().getY());
        // Example: a mob at (2,3) with a 2 by 2 footprint gives the center (3,4).
        Point2D.Double footOffset = new Point2D.Double((tetherMob.getFootprint().getWidth() / 2.0), (tetherMob.getFootprint().getHeight() / 2.0));
        endPoint = new Point2D.Double(endPoint.getX() + footOffset.getX(), endPoint.getY() + footOffset.getY());
        if (this.getOrigin().equals(endPoint)) {
            return;
        }

        // Example: origin (1,1) and center (3,4) give offset (2,3), so a cell at (1,1) moves to
        // (3,4) and one at (2,1) moves to (4,4).
        Point2D.Double offset = new Point2D.Double(
                endPoint.getX() - this.getOrigin().getX(),
                endPoint.getY() - this.getOrigin().getY());

        // The mesh is emptied and rebuilt from the moved cells; otherwise points from the old
        // position would stay covered.
        this._mesh.clear();

        // Moved cells go into a new set that replaces _cells only after the loop, because _cells
        // is being iterated through its view.
        HashSet<Point2D> shifted = new HashSet<>();
        Iterator<Point2D> it = accessCells().iterator();
        Point2D t = null;
        while (it.hasNext()) {
            t = it.next();
            double tX = t.getX() + offset.getX();
            double tY = t.getY() + offset.getY();
            // Each cell is copied and the copy moved, so points held by the set never change
            // while they sit in it.
            t = (Point2D) t.clone();
            t.setLocation(tX, tY);
            shifted.add(t);

            this.addToMesh(t);
        }
        this._cells.clear();
        this._cells.addAll(shifted);

        this.setOrigin(endPoint);

        // The template takes on the map of the mob it follows.
        this.setMapUIN(tetherMob.getMapUIN());

        // addToMesh cleared the cached bounds, so they are rebuilt here around the shifted mesh.
        this.calcaulateBounds();

    }

    /**
     * Membership is checked with equals, so a separate template with the same content counts as
     * already attached and is not added.
     */
    @Override
    public void attach(GenericMapModel map) {
        ArrayList<MapTemplate> templateList = map.getTemplates();
        if (templateList.contains(this)) {
            return;
        }
        templateList.add(this);

    }

    /**
     * remove also matches by equals and drops the first equal template. A miss is logged as an
     * error, not thrown.
     */
    @Override
    public void detach(GenericMapModel map) {
        if (map.getTemplates().remove(this)) {
            logger.debug("Removed " + this + " from Map: " + map);
        } else {
            logger.error("Failed to remove " + this + " from Map: " + map);
        }
    }

    //____________________________________________________________________________________________________________________
    public static class Modes {
        /**
         * Each mode constant is the index of its display name here, and toString relies on that. A
         * mode outside 0 to 5 makes toString throw ArrayIndexOutOfBoundsException.
         */
        public static final String[] NAMES = {"Burst", "Cone", "Box", "Line", "Square Blast", "Square Burst"};

        public static final int BURST = 0;
        public static final int CONE = 1;
        public static final int BOX = 2;
        public static final int LINE = 3;
        public static final int SQUARE_BLAST = 4;
        public static final int SQUARE_BRUST = 5;

    }

    //____________________________________________________________________________________________________________________
    private long _mapUIN = 0;
    private String _name = "Template";
    /**
     * Each cell is stored as its lowest-x, lowest-y corner; addToMesh grows its sample points from
     * that corner one unit along both axes. The mesh keeps a shared edge point once, however many
     * cells touch it.
     */
    private HashSet<Point2D> _cells;
    private HashSet<Point2D> _mesh;
    /**
     * Cached bounds of the mesh. They are a zero rectangle after construction and null after clear
     * or addToMesh, and calcaulateBounds rebuilds them.
     */
    private Rectangle2D _meshBounds;
    private boolean _isVisible = true;
    private boolean useDuration;
    private Color _color;
    private Point2D _origin = new Point2D.Double(0, 0);
    private Point _vector = new Point(4, 0);
    private int _width = 1;
    private int _mode = Modes.BURST;

    public MapTemplate() {
        this._cells = new HashSet<>();
        this._mesh = new HashSet<>();
        this._meshBounds = new Rectangle2D.Double();
    }

    /**
     * Fills each cell's rectangle, as the view reports it, in _color; mesh points are not drawn.
     */
    public void paintImmediate(Graphics2D g2, GenericMapView mapView) {
        g2.setColor(_color);
        for (Point2D cell : _cells) {
            Rectangle2D cellBounds = mapView.getCellBounds(cell.getX(), cell.getY());
            g2.fill(cellBounds);
        }
    }

    public void toggleCell(Point2D p) {
        toggleCell(p, false);
    }

    /**
     * Rounds the point to the nearest multiple of one over the segmentation: with segmentation 2,
     * (1.3, 0.8) becomes (1.5, 1.0). With snap, the nearest stored cell is found and removed, so a
     * snapped toggle that finds a cell only removes. If there is no cell to snap to, the rounded
     * point is toggled as it would be without snap.
     */
    public void toggleCell(Point2D p2, boolean snap) {
        double segmentationLevel = Rules.getInstance().getAbstractApp().accessMapView().getSegmentation();
        double scale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
        double x = Math.round(p2.getX() * segmentationLevel) / segmentationLevel;
        double y = Math.round(p2.getY() * segmentationLevel) / segmentationLevel;

        Point2D p = new Point2D.Double(x, y);

        Point2D point = null;
        if (snap) {
            point = findNearestCell(p);
        }

        if (snap && point != null) {
            if (_cells.contains(point)) {
                _cells.remove(point);
                removeFromMesh(point);
            }
        } else {
            if (_cells.contains(p)) {
                _cells.remove(p);
                removeFromMesh(p);
            } else {
                _cells.add(p);
                addToMesh(p);
            }
        }
    }

    /**
     * A Point argument binds here rather than to the Point2D overload, so there is no rounding; the
     * mesh follows the cells as there.
     */
    public void toggleCell(Point p) {
        if (_cells.contains(p)) {
            _cells.remove(p);
            removeFromMesh(p);
        } else {
            _cells.add(p);
            addToMesh(p);
        }
    }

    /**
     * Scans every cell and keeps the one at the least Euclidean distance from point. On a tie, the
     * first one met in the set's iteration order wins. Returns null for a null point or when there
     * are no cells.
     */
    public Point2D findNearestCell(Point2D point) {

        if (null == point) {
            return null;
        }

        Point2D point2DCache = null;
        double closestDistance = Double.MAX_VALUE;
        Point2D closestPoint = null;

        for (Point2D p : this._cells) {
            double kX = p.getX();
            double kY = p.getY();

            double distance = point.distance(kX, kY);

            // Find the closest cell to the current point
            if (distance < closestDistance) {
                closestPoint = point2DCache = p;
                closestDistance = distance;
            }
        }
        System.out.println("found " + closestPoint);
        System.out.println("owner " + this.owner);
        return closestPoint;
    }

    public boolean isUseDuration() {
        return useDuration;
    }

    public void setUseDuration(boolean useDuration) {
        this.useDuration = useDuration;
    }

    /**
     * Empties cells and mesh and sets the bounds to null, which isCellCovered treats as needing
     * recalculation.
     */
    public void clear() {
        this._cells.clear();
        this._mesh.clear();
        this._meshBounds = null;
    }

    /**
     * Snaps the coordinate, then adds the grid of points from that corner to one unit beyond in
     * both axes, ends included. With segmentation 2 the step is 0.5 and i and j take 0, 0.5 and 1,
     * giving 9 points; with segmentation 1 only the 4 corners are added. Points already present
     * are kept once, so neighbouring cells share their edge points.
     */
    public void addToMesh(Point2D coord) {
        double segmentationLevel = Rules.getInstance().getAbstractApp().accessMapView().getSegmentation();
        double step = 1 / segmentationLevel;

        double xOrg = Math.round(coord.getX() * segmentationLevel) / segmentationLevel;
        double yOrg = Math.round(coord.getY() * segmentationLevel) / segmentationLevel;


        double range = 1;
        Point2D meshCell = null;
        for (double i = 0; i <= range; i += step) {
            for (double j = 0; j <= range; j += step) {
                meshCell = new Point2D.Double(xOrg + i, yOrg + j);

                if (_mesh.contains(meshCell)) {
                    continue;
                }

                _mesh.add(meshCell);
            }
        }
        // Any change to the mesh makes the cached bounds stale.
        this._meshBounds = null;

    }

    /**
     * Finds the smallest and largest x and y by sorting a copy of the mesh twice. Example at
     * segmentation 1: one cell at (1,1) has the mesh (1,1), (2,1), (1,2), (2,2), giving a
     * rectangle at (1,1) with width and height 1. A null or empty mesh leaves the old bounds in
     * place.
     */
    public void calcaulateBounds() {
        if (_mesh == null || _mesh.size() <= 0) {
            return;
        }

        List<Point2D> list = new ArrayList<>(this._mesh);

        Collections.sort(list, new Comparator<Point2D>() {
            @Override
            public int compare(Point2D o1, Point2D o2) {
                return Double.compare(o1.getX(), o2.getX());
            }
        });
        double xMin = list.get(0).getX();
        double xMax = list.get(list.size() - 1).getX();

        Collections.sort(list, new Comparator<Point2D>() {
            @Override
            public int compare(Point2D o1, Point2D o2) {
                return Double.compare(o1.getY(), o2.getY());
            }
        });

        double yMin = list.get(0).getY();
        double yMax = list.get(list.size() - 1).getY();

        this._meshBounds = computeBounds(new Point2D.Double(xMin, yMin), new Point2D.Double(xMax, yMax));
    }

    /**
     * Returns the rectangle that has the two points as opposite corners, taken as the bounding box
     * of the line between them.
     */
    public Rectangle2D computeBounds(Point2D.Double p1, Point2D.Double p2) {
        Line2D line = new Line2D.Double(p1, p2);
        Rectangle2D bounds = line.getBounds2D();
        return bounds;
    }

    public void removeFromMesh(Point2D coord) {
        double segmentationLevel = Rules.getInstance().getAbstractApp().accessMapView().getSegmentation();
        double step = 1 / segmentationLevel;

        // Snap to the segmentation grid
        double xOrg = Math.round(coord.getX() * segmentationLevel) / segmentationLevel;
        double yOrg = Math.round(coord.getY() * segmentationLevel) / segmentationLevel;

        // All of the cell's points are removed; edges shared with remaining cells are restored below
        double max = 1;
        Point2D meshCell = null;
        // Every sample point of the cell goes, edges and corners included.
        for (double i = 0; i <= max; i += step) {
            for (double j = 0; j <= max; j += step) {
                meshCell = new Point2D.Double(xOrg + i, yOrg + j);

                if (_mesh.contains(meshCell)) {
                    _mesh.remove(meshCell);
                }
            }
        }
        // Because the mesh is rebuilt from _cells, the cell must already be out of _cells, as
        // toggleCell ensures before calling; otherwise its points come straight back.
        for (Point2D cell : _cells) {
            addToMesh(cell);
        }
    }

    /**
     * Checks whether the cell at the given coordinate (snapped to the segmentation grid)
     * is covered by this template's cells or mesh.
     */
    public boolean isCellCovered(Point2D coord) {
        if (coord == null) {
            return false;
        }

        double segmentationLevel = Rules.getInstance().getAbstractApp().accessMapView().getSegmentation();
        double xOrg = Math.round(coord.getX() * segmentationLevel) / segmentationLevel;
        double yOrg = Math.round(coord.getY() * segmentationLevel) / segmentationLevel;

        double step = 1 / segmentationLevel;

        double size = 1;
        // The caller's point is moved to the snapped position, so this call changes the argument.
        coord.setLocation(xOrg, yOrg);

        // Test #1: Is the coord in the Template's cell coverage? -> if No, is it in the mesh?
        if (_cells == null || _cells.size() <= 0) {
            return false;
        }
        // A stored cell at the snapped position covers it outright.
        if (_cells.contains(coord)) {
            return true;
        }


        // A null or all-zero bounds rectangle is taken as not yet computed.
        if (_meshBounds == null
                || ((_meshBounds.getBounds2D().getX() == 0
                && _meshBounds.getBounds2D().getY() == 0
                && _meshBounds.getWidth() == 0
                && _meshBounds.getHeight() == 0))) {
            calcaulateBounds();
        }
        Rectangle2D range = _meshBounds.getBounds2D();
        boolean inRange = false;
        // The lower limits are widened by one unit, so a cell whose far side touches the near side
        // of the mesh still passes.
        if (coord.getX() >= range.getX() - 1
                && coord.getY() >= range.getY() - 1
                && coord.getX() <= range.getX() + _meshBounds.getWidth()
                && coord.getY() <= range.getY() + _meshBounds.getHeight()) {
            inRange = true;
        }

        if (!inRange) {
            return false;
        }


        // Gathers the sample points of the cell at the snapped position, built the same way as in
        // addToMesh.
        Point2D meshCell = null;
        Set<Point2D> cache = new HashSet<>();
        for (double i = 0; i <= size; i += step) {
            for (double j = 0; j <= size; j += step) {
                meshCell = new Point2D.Double(xOrg + i, yOrg + j);

                if (cache.contains(meshCell)) {
                    continue;
                }

                cache.add(meshCell);
            }
        }

        // Each sample point is sorted as a corner, an edge point or an interior point, and only
        // points present in the mesh are counted. At segmentation 1 every sample is a corner, so
        // hits stays 0 and only a direct cell match returns true. At segmentation 2 the single
        // interior point is (x+0.5, y+0.5), and coverage needs it in the mesh plus at least one
        // corner or edge point.
        int hits = 0;
        int cornerHits = 0;
        int edgeHits = 0;
        for (Point2D p : cache) {
            // Counting stops after more than two interior hits, or after more than one interior
            // hit and more than one corner hit. The result is then judged on the counts so far.
            if (hits > 2 || (hits > 1 && cornerHits > 1)) {
                break;
            }

            if (((p.getX() == xOrg && p.getY() == yOrg)
                    || (p.getX() == xOrg + size && p.getY() == yOrg)
                    || (p.getX() == xOrg && p.getY() == yOrg + size)
                    || (p.getX() == xOrg + size && p.getY() == yOrg + size))) {
                if (_mesh.contains(p)) {
                    cornerHits++;
                }
            } else if ((p.getX() >= xOrg && p.getX() <= xOrg + size)
                    && (p.getY() == yOrg || p.getY() == yOrg + size)
                    || (p.getY() >= yOrg && p.getY() <= yOrg + size)
                    && (p.getX() == xOrg || p.getX() == xOrg + size)) {
                if (_mesh.contains(p)) {
                    edgeHits++;
                }
            } else {
                if (_mesh.contains(p)) {
                    hits++;
                }
            }
        }

        if (segmentationLevel <= 1 && hits > 0) {
            return true;
        }

        if (segmentationLevel > 1 && hits > 0 && (cornerHits > 0 || edgeHits > 0)) {
            return true;
        }

        return false;

    }

    /**
     * Read-only live views: later changes to the template show through, and writes through them
     * throw UnsupportedOperationException.
     */
    public Set<Point2D> accessCells() {
        return Collections.unmodifiableSet(_cells);
    }

    public Set<Point2D> accessMesh() {
        return Collections.unmodifiableSet(_mesh);
    }

    public void setVisible(boolean flag) {
        _isVisible = flag;
    }

    public boolean isVisible() {
        return _isVisible;
    }

    public Color getColor() {
        return _color;
    }

    public void setColor(Color color) {
        _color = color;
    }

    public int getMode() {
        return _mode;
    }

    public Point2D getOrigin() {
        return _origin;
    }

    public Point getVector() {
        return _vector;
    }

    public int getWidth() {
        return _width;
    }

    public long getMapUIN() {
        return _mapUIN;
    }

    public void setWidth(int width) {
        _width = width;
    }

    public void setMode(int mode) {
        _mode = mode;
    }

    public void setOrigin(Point2D origin) {
        _origin = origin;
    }

    public void setMapUIN(long uin) {
        _mapUIN = uin;
    }

    public void setVector(Point vector) {
        _vector = vector;
    }

    public void setVector(int x, int y) {
        _vector = new Point(x, y);
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Replaces the cell set without touching the mesh or bounds, which still describe the old
     * cells.
     */
    @Deprecated
    public void setCells(HashSet<Point2D> cells) {
        this._cells = cells;
    }

    /**
     * Returns the live set, so changes made through it skip the mesh updates that toggleCell does.
     */
    @Deprecated
    public HashSet<Point2D> getCells() {
        return _cells;
    }

    @Deprecated
    public void setMesh(HashSet<Point2D> mesh) {
        this._mesh = mesh;
    }

    @Deprecated
    public HashSet<Point2D> getMesh() {
        return _mesh;
    }

    /**
     * Gets the template name.
     */
    public String getName() {
        return _name;
    }

    /**
     * Assigns the template name.
     */
    public void setName(String name) {
        _name = name;
    }

    public Tethered getTether() {
        return this._tether;
    }

    public void setOwnerUIN(Long uin) {
        this._ownerUIN = uin;
    }

    public Long getOwnerUIN() {
        return this._ownerUIN;
    }

    public void setTetheredUIN(Long uin) {
        this._tetheredUIN = uin;
    }

    public Long getTetheredUIN() {
        return this._tetheredUIN;
    }

    /**
     * Uses the same fields as equals; mode, width, map UIN and the tether fields take no part.
     * Cells, mesh and bounds change as the template is edited or moved, so the hash changes with
     * them.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + (_cells != null ? _cells.hashCode() : 0);
        result = 31 * result + (_isVisible ? 1 : 0);
        result = 31 * result + (_color != null ? _color.hashCode() : 0);
        result = 31 * result + (_origin != null ? _origin.hashCode() : 0);
        result = 31 * result + (_vector != null ? _vector.hashCode() : 0);
        result = 31 * result + (_name != null ? _name.hashCode() : 0);
        result = 31 * result + (_mesh != null ? _mesh.hashCode() : 0);
        result = 31 * result + (_meshBounds != null ? _meshBounds.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapTemplate)) {
            return false;
        }

        MapTemplate that = (MapTemplate) o;

        if (_isVisible != that._isVisible) {
            return false;
        }
        if (_cells != null ? !_cells.equals(that._cells) : that._cells != null) {
            return false;
        }
        if (owner != null ? !owner.equals(that.owner) : that.owner != null) {
            return false;
        }
        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        if (_color != null ? !_color.equals(that._color) : that._color != null) {
            return false;
        }
        if (_name != null ? !_name.equals(that._name) : that._name != null) {
            return false;
        }
        if (_origin != null ? !_origin.equals(that._origin) : that._origin != null) {
            return false;
        }
        if (this._vector != null ? !this._vector.equals(that._vector) : that._vector != null) {
            return false;
        }
        if (this._mesh != null ? !this._mesh.equals(that._mesh) : that._mesh != null) {
            return false;
        }
        if (this._meshBounds != null ? !this._meshBounds.equals(that._meshBounds) : that._meshBounds != null) {
            return false;
        }
        return true;

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return Modes.NAMES[_mode];
    }
}
