package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;

import java.awt.geom.Point2D;

/**
 * A shape template for new fog-of-war regions. The shape is defined in a unit square (one map
 * square, x and y from 0 to 1, clockwise on screen) and stamped at the template's scale, so scale 3
 * gives a region three squares across. Regions are masks that cast no shadow.
 */
public abstract class PolygonCreateBase {
	private final String _name;
	private float _scale = 1.0f;

	protected PolygonCreateBase(String name) {
		_name = name;
	}

	/**
	 * The corners of the shape in the unit square, in drawing order.
	 */
	protected abstract double[][] defineKnots();

	public final void pokeScale(float scale) {
		_scale = scale;
	}

	public final float peekScale() {
		return _scale;
	}

	/**
	 * A closed region of the shape at the current scale, its first corner nearest the top left,
	 * named after the template.
	 */
	public final Polygon createAndName(Knot.Provider provider) {
		Polygon polygon = Polygon.instance();
		polygon.setName(_name);
		polygon.setType(Polygon.Types.MASK);
		polygon.setShadow(false);

		for (double[] knot : defineKnots())
			polygon.addKnot(knot[0] * _scale, knot[1] * _scale, provider);

		polygon.close();
		polygon.calcNormals();
		polygon.calcBounds();
		return polygon;
	}

	/**
	 * The offset that centers the unscaled shape in the unit square; (0, 0) for shapes that fill
	 * it.
	 */
	public final Point2D translation() {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[] knot : defineKnots()) {
			minX = Math.min(minX, knot[0]);
			minY = Math.min(minY, knot[1]);
			maxX = Math.max(maxX, knot[0]);
			maxY = Math.max(maxY, knot[1]);
		}
		return new Point2D.Double((1 - (maxX - minX)) / 2 - minX, (1 - (maxY - minY)) / 2 - minY);
	}

	@Override
	public String toString() {
		return _name;
	}
}
