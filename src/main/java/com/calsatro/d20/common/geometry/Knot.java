/*
 * A mutable 2D point with an integer id and a count of segments attached to it. Segment links
 * adjust the count through segmentAssociated and segmentDisAssociated, and isLeaf reads it. The
 * active and part-of-segment flags are transient, so they are not serialized. Two knots match by
 * id through equals, or by position within MathUtilities tolerance through areEqual. Provider
 * hands out ids, and TrivialProvider counts up from zero.
 */
package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;
import java.io.Serializable;

public class Knot implements Serializable {
    private static final int FACTOR = 1000;

    private final Point2D.Double _p = new Point2D.Double();
    /**
     * Being transient, this flag reads false after deserialization.
     */
    private transient boolean _active = false;
    private transient boolean _partSegment = false;
    private int _id;
    private int _count = 0;

    @Deprecated
    public Knot() {
    }

    /**
     * Copies only the coordinates and id, so the copy starts with a segment count of zero and both
     * flags false.
     */
    public Knot(Knot knot) {
        setKnot(knot.X(), knot.Y());
        setId(knot.getId());
    }

    public Knot(double x, double y) {
        setKnot(x, y);
    }

    // Generic Methods

    @Deprecated
    public int getCount() {
        return _count;
    }

    @Deprecated
    public void setCount(int count) {
        _count = count;
    }

    public void segmentAssociated() {
        _count++;
    }

    /**
     * Clamps at zero, so an extra disassociation cannot make the count negative.
     */
    public void segmentDisAssociated() {
        _count--;
        if (_count < 0) {
            _count = 0;
        }
    }

    /**
     * For example, a count of 1 gives true and a count of 2 gives false.
     */
    public boolean isLeaf() {
        return _count < 2;
    }

    public double X() {
        return _p.getX();
    }

    public double Y() {
        return _p.getY();
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    /**
     * Returns the internal point itself, so changing it moves this knot.
     */
    public Point2D.Double getPoint() {
        return _p;
    }

    public void setPoint(Point2D.Double p) {
        setKnot(p.x, p.y);
    }

    public void setKnot(double x, double y) {
        _p.setLocation(x, y);
    }

    public void pokeKnot(Knot k) {
        setKnot(k.X(), k.Y());
    }

    public Knot copyKnot() {
        Knot knot = new Knot(this);
        return knot;
    }

    public void translateBy(Point2D p) {
        setKnot(_p.getX() + p.getX(), _p.getY() + p.getY());
    }

    public boolean isActive() {
        return _active;
    }

    public void activate() {
        _active = true;
    }

    public void deactivate() {
        _active = false;
    }

    public boolean isPartOfSegment() {
        return _partSegment;
    }

    public void makeAsPartOfSegment(boolean b) {
        _partSegment = b;
    }

    /**
     * Compares ids only and takes a Knot, so it overloads Object.equals rather than overriding it.
     */
    public boolean equals(Knot knot) {
        return _id == knot.getId();
    }

    /**
     * Compares two knots for approximate spatial equality.
     */
    public boolean areEqual(Knot knot) {
        return MathUtilities.areEqual(_p.x, knot.getPoint().x) && MathUtilities.areEqual(_p.y, knot.getPoint().y);
    }

    public static class TrivialProvider implements Provider {
        private int _id = 0;

        @Override
        public int generateKnotId() {
            // Post-increment, so successive ids are 0, 1, 2 and so on.
            return _id++;
        }

    }

    public interface Provider {

        int generateKnotId();

    }

    @Override
    public String toString() {
        return _id + ":[" + _p.getX() + " , " + _p.getY() + "]";
    }

}
