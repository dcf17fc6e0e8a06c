package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * A U open at the top, walls a third of a square thick, for dead ends and alcoves.
 */
public class UShapePolygonTemplate extends PolygonCreateBase {
	private static final double A = 1.0 / 3, B = 2.0 / 3;

	public UShapePolygonTemplate() {
		super("U-Shape");
	}

	@Override
	protected double[][] defineKnots() {
		return new double[][] { { 0, 0 }, { A, 0 }, { A, B }, { B, B }, { B, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
	}
}
