/*
 * Records the grid points a map object has passed through and turns point lists into step counts
 * on a square grid. A model starts with its object's location as the first path point. Callers
 * append points with addToEndOfPath as the object moves and trim them with removeFromEndOfPath or
 * removeFromPath. The static resolveDistance family counts steps along any list of points. The
 * instance resolveDistance methods run that count over a copy of the stored path with the object's
 * current location appended.
 */
package com.calsatro.d20.common.map.movement;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.map.GenericMapObject;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class MapObjectMovementModel implements Serializable {
    private static final long serialVersionUID = -1760488566540834096L;
    private GenericMapObject _mob; // What it moved

    // Points the mob has moved through, starting with where it was when the model was created
    private ArrayList<Point> _returnPath;

    //_____________________________________________________________________________________

    private boolean _isMoving;

    public boolean isMoving() {
        return _isMoving;
    }

    public void setMoving(boolean isMoving) {
        _isMoving = isMoving;
    }

    //_____________________________________________________________________________________

    public MapObjectMovementModel(GenericMapObject mob) {
        _mob = mob;

        // Seeding the path with the current location makes it the start of every distance count
        // and keeps isReturnPathSinglePoint true until something is added.
        _returnPath = new ArrayList<>();
        _returnPath.add(mob.getLocation());

        _isMoving = false;
    }

    /**
     * The new model is built for the given object, so its isMoving is false, and its seeded path
     * is then replaced by a copy of this model's path. The two lists are separate, but the Point
     * objects in them are shared.
     */
    public MapObjectMovementModel copyTo(GenericMapObject mob) {
        MapObjectMovementModel dup = new MapObjectMovementModel(mob);
        dup._returnPath = new ArrayList<>(accessReturnPath());
        return dup;
    }

    public final void assignMOB(GenericMapObject mob) {
        _mob = mob;
    }

    /**
     * Wraps the two points as a one-segment path, so the result equals the list overload's count
     * for [from, to].
     */
    public static int resolveDistance(Point from, Point to, boolean oneOneAlternates) {
        ArrayList<Point> i = new ArrayList<>(2);
        i.add(from); // 1st element is base point
        i.add(to); // 2nd element is end point
        return resolveDistance(i, oneOneAlternates);
    }

    /**
     * Same as above, but counted by resolveDistance2D on double coordinates.
     */
    public static int resolveDistance(Point2D from, Point2D to, boolean oneOneAlternates) {
        ArrayList<Point2D> i = new ArrayList<>(2);
        i.add(from); // 1st element is base point
        i.add(to); // 2nd element is end point
        return resolveDistance2D(i, oneOneAlternates);
    }

    /**
     * Attempt to calculate cell distance. It is only possible
     * to move diagonally so many cells before one of them
     * counts as two
     */
    public static int resolveDistance(ArrayList<Point> i, boolean oneOneAlternates) {
        // Each segment between consecutive points is walked one step at a time. A step in both
        // axes is diagonal and costs 1 or 2 depending on stepper; a step in one axis costs 1. With
        // oneOneAlternates the diagonal cost goes 1, 2, 1, ..., and stepper carries over from one
        // segment to the next; without it every diagonal costs 1. Example (0,0) to (3,2) with
        // alternation: diagonal 1, diagonal 2, straight 1, total 4; without alternation, 3. Lists
        // with no points or one point give 0.
        int count = 0;
        Point previous = null, current = null;

        boolean stepper = true; // will start count on 1

        Iterator<Point> it = i.iterator();
        while (it.hasNext()) {
            current = it.next();
            if (previous != null) {
                int curX = current.x;
                int curY = current.y;

                int preX = previous.x;
                int preY = previous.y;

				/* SCENARIOS
                     * - A or B are similar (diff = 0)
                     * - A < B
                     * - A > B
                     */
                int diffX = Math.abs(curX - preX);
                int diffY = Math.abs(curY - preY);

                while (diffX > 0 || diffY > 0) {
                    // diagonally
                    if (diffX > 0 && diffY > 0) {
                        count += stepper ? 1 : 2;
                        if (oneOneAlternates) {
                            stepper = !stepper;
                        }

                        diffX--;
                        diffY--;
                    }
                    // horizontally or vertically
                    else if (diffX > 0) {
                        count++;
                        diffX--;
                    } else {
                        count++;
                        diffY--;
                    }
                }
            }
            previous = current;
        }
        return count;
    }

    /**
     * Same walk and costs as the int list overload, summed as a double.
     */
    public static double resolveDistanceDouble(ArrayList<Point> i, boolean oneOneAlternates) {
        double count = 0;
        Point previous = null, current = null;

        boolean stepper = true; // will start count on 1

        Iterator<Point> it = i.iterator();
        while (it.hasNext()) {
            current = it.next();
            if (previous != null) {
                int curX = current.x;
                int curY = current.y;

                int preX = previous.x;
                int preY = previous.y;

                /* SCENARIOS
                 * - A or B are similar (diff = 0)
                 * - A < B
                 * - A > B
                 */
                int diffX = Math.abs(curX - preX);
                int diffY = Math.abs(curY - preY);

                while (diffX > 0 || diffY > 0) {
                    // diagonally
                    if (diffX > 0 && diffY > 0) {
                        count += stepper ? 1.0 : 2.0;
                        if (oneOneAlternates) {
                            stepper = !stepper;
                        }

                        diffX--;
                        diffY--;
                    }
                    // horizontally or vertically
                    else if (diffX > 0) {
                        count += 1.0;
                        diffX--;
                    } else {
                        count += 1.0;
                        diffY--;
                    }
                }
            }
            previous = current;
        }
        return count;
    }

    /**
     * Same walk on double coordinates. Each pass lowers a difference by 1, so a fractional
     * remainder still costs a full step: a difference of 1.5 in one axis counts 2.
     */
    public static int resolveDistance2D(ArrayList<Point2D> i, boolean oneOneAlternates) {
        int count = 0;
        Point2D previous = null, current = null;

        boolean stepper = true; // will start count on 1

        Iterator<Point2D> it = i.iterator();
        while (it.hasNext()) {
            current = it.next();
            if (previous != null) {
                double curX = current.getX();
                double curY = current.getY();

                double preX = previous.getX();
                double preY = previous.getY();

                /* SCENARIOS
                 * - A or B are similar (diff = 0)
                 * - A < B
                 * - A > B
                 */
                double diffX = Math.abs(curX - preX);
                double diffY = Math.abs(curY - preY);

                while (diffX > 0 || diffY > 0) {
                    // diagonally
                    if (diffX > 0 && diffY > 0) {
                        count += stepper ? 1 : 2;
                        if (oneOneAlternates) {
                            stepper = !stepper;
                        }

                        diffX--;
                        diffY--;
                    }
                    // horizontally or vertically
                    else if (diffX > 0) {
                        count++;
                        diffX--;
                    } else {
                        count++;
                        diffY--;
                    }
                }
            }
            previous = current;
        }
        return count;
    }

    public int resolveDistance(boolean oneOneAlternates) {
        // accessReturnPath hands back a copy, so appending the current location here leaves the
        // stored path unchanged. The count runs from the first recorded point to the present
        // position.
        ArrayList<Point> path = accessReturnPath();
        path.add(_mob.getLocation());
        return resolveDistance(path, oneOneAlternates);
    }

    public double resolveDistanceDouble(boolean oneOneAlternates) {
        ArrayList<Point> path = accessReturnPath();
        path.add(_mob.getLocation());
        return resolveDistanceDouble(path, oneOneAlternates);
    }

    /**
     * True only when the path holds exactly one point, as it does right after construction.
     */
    public boolean isReturnPathSinglePoint() {
        return _returnPath.size() == 1;
    }

    /**
     * The path is null only after the no-argument constructor or setReturnPath(null); in that case
     * an empty list is stored. A new list is returned each time, so callers can change it without
     * touching the model.
     */
    public ArrayList<Point> accessReturnPath() {
        if (_returnPath == null) {
            _returnPath = new ArrayList<>();
        }

        return new ArrayList<>(_returnPath);
    }

    /**
     * Returns a copy of the first point, or null when the path is null or empty.
     */
    public Point accessStartOfPath() {
        if (_returnPath == null || _returnPath.isEmpty()) {
            return null;
        }

        return new Point(_returnPath.get(0));
    }

    /**
     * A null path yields (0,0). An empty path falls through to accessStartOfPath and so yields
     * null. Otherwise a copy of the last point is returned.
     */
    public Point accessEndOfPath() {
        if (_returnPath == null) {
            return new Point(0, 0);
        }
        if (_returnPath.size() > 0) {
            return new Point(_returnPath.get(_returnPath.size() - 1));
        } else {
            return accessStartOfPath();
        }
    }

    /**
     * A point whose coordinates equal the current last point is ignored, so repeated moves to the
     * same cell add one entry. An empty path accepts any point. The point itself is stored, not a
     * copy.
     */
    public void addToEndOfPath(Point p) {
        if (_returnPath == null) {
            _returnPath = new ArrayList<>();
        }

        if (_returnPath.size() >= 1) {
            Point eop = accessEndOfPath();
            boolean found = false;
            if (eop.getX() == p.getX() && eop.getY() == p.getY()) {
                found = true;
            }

            if (found) {
                return;
            }
        }

        _returnPath.add(p);

        LoggingManager.debug(getClass(), "[addToEndOfPath] loc: " + p + " for total path: " + _returnPath);
    }

    /**
     * Expects at least one point in the path. After the last point goes, a trailing pair of equal
     * points is collapsed by recursion: [A, B, B, C] loses C, then the second B, leaving [A, B].
     * The check runs only while more than one point remains.
     */
    public void removeFromEndOfPath() {
        _returnPath.remove((_returnPath.size() - 1));
        if (_returnPath.size() > 1) {
            // check to see if the prev is the same as the last (i.e. a "double" call to move)
            Point curr = _returnPath.get(_returnPath.size() - 1);
            Point prev = _returnPath.get(_returnPath.size() - 2);

            if (curr.getX() == prev.getX() && curr.getY() == prev.getY()) {
                removeFromEndOfPath();
            }
        }
    }

    /**
     * Removes only the first point equal to p by coordinates, wherever it sits in the path;
     * nothing happens if none matches.
     */
    public void removeFromPath(Point p) {
        _returnPath.remove(p);
    }
    //_____________________________________________________________________________________

    @Override
    public String toString() {
        StringBuilder t = new StringBuilder("Movement for: ");

        t.append(_mob).append(" at ").append(_mob.getLocation()).append(" is: ");
        t.append(ObjectLibrary.formatList(_returnPath, ", "));

        return t.toString();
    }
    //_____________________________________________________________________________________

    @Deprecated
    public MapObjectMovementModel() {
    }

    @Deprecated
    public void setMOB(GenericMapObject mob) {
        _mob = mob;
    }

    @Deprecated
    public GenericMapObject getMOB() {
        return _mob;
    }

    /**
     * Returns the stored list itself, not a copy, so additions made through it skip the duplicate
     * check in addToEndOfPath. It is null after the no-argument constructor until a path is set.
     */
    @Deprecated
    public ArrayList<Point> getReturnPath() {
        return _returnPath;
    }

    /**
     * Stores the given list as is, so later changes to that list show up in the model.
     */
    @Deprecated
    public void setReturnPath(ArrayList<Point> path) {
        _returnPath = path;
    }

}
