/*
 * Stores a wall as a line between two grid vertices and draws it in pixel space through
 * GenericMapView.getVertex. The stroke width follows the cell size. Equality and hashing use the
 * four endpoint coordinates in order, so a wall and its reverse are different. toString is cached
 * and cleared by every endpoint setter.
 */
package com.calsatro.d20.common.map.wall;

import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;

public class GenericMapWall implements Serializable
{

	protected int _x1;
	protected int _y1;
	protected int _x2;
	protected int _y2;

	protected Color _colorWall;

	/**
	 * Transient, so it is rebuilt after deserialization. Every setter of an end clears it.
	 */
	private transient String _toString;

	/**
	 * Leaves both ends at (0,0), skipping the zero-length check that the coordinate constructor
	 * applies.
	 */
	public GenericMapWall() {
		_x1 = 0;
		_y1 = 0;
		_x2 = 0;
		_y2 = 0;

		_colorWall = Color.BLACK;
	}

	public GenericMapWall(GenericMapWall wall)
	{
		this(wall._x1, wall._y1, wall._x2, wall._y2);
		_colorWall = wall._colorWall;
	}

	public String getName()
	{
		return "Wall";
	}

    public GenericMapWall(int x1, int y1, int x2, int y2)
    {
        if (x1 == x2 && y1 == y2)
            throw new IllegalArgumentException("Wall must be a line, not a point");

        _x1 = x1;
        _y1 = y1;

        _x2 = x2;
        _y2 = y2;

        _colorWall = Color.BLACK;
    }

	public Point getFrom() {
		return new Point(_x1, _y1);
	}

	public void setFrom(Point from) {
		_x1 = from.x;
		_y1 = from.y;

		_toString = null;
	}

	public Point getTo() {
		return new Point(_x2, _y2);
	}

	public void setTo(Point to) {
		_x2 = to.x;
		_y2 = to.y;

		_toString = null;
	}

	public void assignX1(int magnitude) {
		this._x1 = magnitude;
		_toString = null;
	}

	public void assignY1(int magnitude) {
		this._y1 = magnitude;
		_toString = null;
	}

	public void assignX2(int magnitude) {
		this._x2 = magnitude;
		_toString = null;
	}

	public void assignY2(int magnitude) {
		this._y2 = magnitude;
		_toString = null;
	}

	public Color getColor_Wall() {
		return _colorWall;
	}

	public void setColor_Wall(Color color) {
		// Rebuilds the colour from its ARGB value with alpha kept, so translucency survives.
		_colorWall = new Color(color.getRGB(), true);
	}

	public void draw(Graphics2D g2, GenericMapView mapView) {
		draw(g2, mapView, true);
	}

	public void draw(Graphics2D g2, GenericMapView mapView, boolean applyColors) {
		// The stroke is a tenth of a cell by integer division, with at least 1 pixel. For example,
		// 25 pixels per cell gives 2.
		g2.setStroke(new BasicStroke(Math.max(1, mapView.accessState().getPixelsPerCell() / 10)));
		if (applyColors)
			g2.setColor(_colorWall);

		Point from = mapView.getVertex(_x1, _y1);
		Point to = mapView.getVertex(_x2, _y2);

		g2.drawLine(from.x, from.y, to.x, to.y);
	}

	/**
	 * A diagonal wall is neither vertical nor horizontal, and that is the case in which
	 * GenericMapDoor falls back to a plain line.
	 */
	public boolean isVertical() {
		return _x1 == _x2;
	}

	public boolean isHorizatonal() {
		return _y1 == _y2;
	}

	@Override
    public boolean equals(Object o) {

		// Matches any GenericMapWall subclass, so a door equals a wall with the same ends in the
		// same order.
		if (o instanceof GenericMapWall) {
			GenericMapWall oWall = (GenericMapWall) o;

			return equals(oWall._x1, oWall._y1, oWall._x2, oWall._y2);
		}
		return false;
	}

	public boolean equals(int x1, int y1, int x2, int y2) {
		return _x1 == x1 && _y1 == y1 && _x2 == x2 && _y2 == y2;
	}

	@Override
	public int hashCode() {
		// Example: ends (1,2) and (3,4) give 31*(31*(31*1+2)+3)+4, which is 31810.
		return 31 * (31 * (31 * _x1 + _y1) + _x2) + _y2;
	}

	@Override
    public String toString() {
		if (_toString == null) {
			// The text starts with getName, so subclasses such as GenericMapDoor label themselves.
			StringBuffer buf = new StringBuffer(getName());
			buf.append(" (");
			buf.append(_x1);
			buf.append(',');
			buf.append(_y1);

			buf.append(") -> (");
			buf.append(_x2);
			buf.append(',');
			buf.append(_y2);
			buf.append(')');

			_toString = buf.toString();
		}
		return _toString;
	}

}
