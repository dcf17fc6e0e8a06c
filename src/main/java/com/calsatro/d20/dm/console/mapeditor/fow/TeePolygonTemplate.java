package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * A T: a bar across the top and a stem down the middle, a third of a square thick, for
 * junctions.
 */
public class TeePolygonTemplate extends PolygonCreateBase {
	private static final double A = 1.0 / 3, B = 2.0 / 3;

	public TeePolygonTemplate() {
		super("Tee");
	}

	@Override
	protected double[][] defineKnots() {
		return new double[][] { { 0, 0 }, { 1, 0 }, { 1, A }, { B, A }, { B, 1 }, { A, 1 }, { A, A }, { 0, A } };
	}
}
