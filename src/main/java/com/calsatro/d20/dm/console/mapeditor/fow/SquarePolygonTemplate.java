/*
 * A unit-square template whose four corners, clockwise on screen from the top left, cover the
 * whole square.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * A whole square.
 */
public class SquarePolygonTemplate extends PolygonCreateBase {
	public SquarePolygonTemplate() {
		super("Square");
	}

	@Override
	protected double[][] defineKnots() {
		return new double[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
	}
}
