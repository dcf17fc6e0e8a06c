package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * A ring: the square with its middle third left open. The hole is joined to the outline by a
 * zero-width cut on the left, and runs the other way round, so it stays uncovered.
 */
public class OShapePolygonTemplate extends PolygonCreateBase {
	private static final double A = 1.0 / 3, B = 2.0 / 3, M = 0.5;

	public OShapePolygonTemplate() {
		super("O-Shape");
	}

	@Override
	protected double[][] defineKnots() {
		return new double[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { 0, M }, { A, M }, { A, B }, { B, B }, { B, A }, { A, A }, { A, M },
				{ 0, M } };
	}
}
