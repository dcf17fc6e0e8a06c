package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the creatures and items standing on a sticky tile along with the tile. All positions are
 * in map cells.
 */
public final class CreatureTagAlongLogic {

	private CreatureTagAlongLogic() {
	}

	/**
	 * Creatures and items whose top-left cell lies on the tile. Call before the tile moves or
	 * turns, since the tile's current footprint decides.
	 */
	public static List<GenericMapObject> pickMobs(AutoScalingImage asi, GenericMapModel map) {
		Rectangle tile = asi.getFootprint();
		List<GenericMapObject> mobs = new ArrayList<>();

		for (GenericMapObject mob : map.getCreatures())
			if (isOn(mob, tile))
				mobs.add(mob);

		for (GenericMapObject mob : map.getItems())
			if (isOn(mob, tile))
				mobs.add(mob);

		return mobs;
	}

	private static boolean isOn(GenericMapObject mob, Rectangle tile) {
		Point at = mob.getLocation();
		return null != at && tile.contains(at);
	}

	public static void translate(Point vector, List<GenericMapObject> mobs) {
		if (vector.x == 0 && vector.y == 0)
			return;

		for (GenericMapObject mob : mobs)
			mob.translate(vector);
	}

	/**
	 * The tile turns a quarter clockwise about its top-left cell and swaps width and height. A
	 * mob at offset (x, y) with footprint w by h on a tile H high goes to (H - y - h, x).
	 */
	public static void rotateClockwise90(AutoScalingImage asi, List<GenericMapObject> mobs) {
		Rectangle tile = asi.getFootprint();
		for (GenericMapObject mob : mobs) {
			Rectangle at = relative(mob, tile);
			place(mob, tile, tile.height - at.y - at.height, at.x);
		}
	}

	/**
	 * A quarter counter-clockwise: offset (x, y) with footprint w by h on a tile W wide goes to
	 * (y, W - x - w).
	 */
	public static void rotateCounterClockwise90(AutoScalingImage asi, List<GenericMapObject> mobs) {
		Rectangle tile = asi.getFootprint();
		for (GenericMapObject mob : mobs) {
			Rectangle at = relative(mob, tile);
			place(mob, tile, at.y, tile.width - at.x - at.width);
		}
	}

	/**
	 * A half turn keeps the tile's size: offset (x, y) goes to (W - x - w, H - y - h).
	 */
	public static void rotate180(AutoScalingImage asi, List<GenericMapObject> mobs) {
		Rectangle tile = asi.getFootprint();
		for (GenericMapObject mob : mobs) {
			Rectangle at = relative(mob, tile);
			place(mob, tile, tile.width - at.x - at.width, tile.height - at.y - at.height);
		}
	}

	private static Rectangle relative(GenericMapObject mob, Rectangle tile) {
		Point at = mob.getLocation();
		Rectangle footprint = mob.getFootprint();
		int w = null == footprint ? 1 : Math.max(1, footprint.width);
		int h = null == footprint ? 1 : Math.max(1, footprint.height);
		return new Rectangle(at.x - tile.x, at.y - tile.y, w, h);
	}

	private static void place(GenericMapObject mob, Rectangle tile, int x, int y) {
		Point to = new Point(tile.x + Math.max(0, x), tile.y + Math.max(0, y));
		Point from = mob.getLocation();
		mob.translate(new Point(to.x - from.x, to.y - from.y));
	}
}
