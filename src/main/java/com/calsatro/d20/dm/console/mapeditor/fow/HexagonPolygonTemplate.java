package com.calsatro.d20.dm.console.mapeditor.fow;

/**
 * A regular hexagon a square wide, flat at top and bottom.
 */
public class HexagonPolygonTemplate extends PolygonCreateBase {
	private static final double HEIGHT = Math.sqrt(3) / 2;

	public HexagonPolygonTemplate() {
		super("Hexagon");
	}

	@Override
	protected double[][] defineKnots() {
		return new double[][] { { 0.25, 0 }, { 0.75, 0 }, { 1, HEIGHT / 2 }, { 0.75, HEIGHT }, { 0.25, HEIGHT }, { 0, HEIGHT / 2 } };
	}
}
