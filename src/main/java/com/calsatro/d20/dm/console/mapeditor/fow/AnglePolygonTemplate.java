package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * An L: a left leg and a bottom foot a third of a square thick, for corners.
 */
public class AnglePolygonTemplate extends PolygonCreateBase {
	private static final double A = 1.0 / 3, B = 2.0 / 3;

	public AnglePolygonTemplate() {
		super("Angle");
	}

	@Override
	protected double[][] defineKnots() {
		return new double[][] { { 0, 0 }, { A, 0 }, { A, B }, { 1, B }, { 1, 1 }, { 0, 1 } };
	}
}
