package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Color;

import javax.swing.JCheckBox;

/**
 * Helpers for filling ("flooding") a map with fog of war: the option to start a new map fully
 * covered by Easy Fog of War, and how heavily a map's Regions load the fog calculations.
 */
public final class MapFlooder {

	private MapFlooder() {
	}

	/**
	 * How many Regions a map has and what that costs when sending it to players.
	 */
	public static final class StressLevel {
		public final int num;
		public final String status;
		public final Color color;

		private StressLevel(int num, String status, Color color) {
			this.num = num;
			this.status = status;
			this.color = color;
		}
	}

	/**
	 * Up to 100 Regions is Low, up to 250 Moderate, up to 500 High and more is Extreme.
	 */
	public static StressLevel resolveStressLevel(DMMapModel map) {
		int num = null == map ? 0 : map.getFOWPolygons().size();

		if (num <= 100)
			return new StressLevel(num, "Low", new Color(50, 205, 50));
		if (num <= 250)
			return new StressLevel(num, "Moderate", new Color(255, 215, 0));
		if (num <= 500)
			return new StressLevel(num, "High", new Color(255, 165, 0));
		return new StressLevel(num, "Extreme", new Color(220, 20, 20));
	}

	/**
	 * The option to cover a new map completely with Easy Fog of War.
	 */
	public static JCheckBox buildFloodControl() {
		JCheckBox check = LAF.Check.common("Easy Fog of War");
		check.setToolTipText("Cover the whole new Map with Easy Fog of War, to reveal square by square");
		return check;
	}
}
