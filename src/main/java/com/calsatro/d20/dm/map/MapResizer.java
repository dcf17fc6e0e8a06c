/*
 * Enlarges a map and shifts everything on it so the old content lands where the chosen Mode
 * anchors it. resize refuses to shrink and returns null when the size is unchanged. Otherwise it
 * computes one offset, copies both floor layers into larger arrays at that offset, translates
 * creatures, items, image tiles, walls, fog polygons, templates and markers by it, and returns the
 * offset. The moveMode overload converts a size in squares to grid cells before delegating.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.Rectangle;

public final class MapResizer
	{
	/**
	 * The N and S flags pick which vertical edge the old content keeps, and E and W the horizontal
	 * one; with neither flag set on an axis, the growth is split in half.
	 */
	public enum Mode
		{
		NW(true,false,false,true),
		N(true,false,false,false),
		NE(true,false,true,false),
		
		W(false,false,false,true),
		C(false,false,false,false),
		E(false,false,true,false),
		
		SW(false,true,false,true),
		S(false,true,false,false),
		SE(false,true,true,false);
		
		private boolean _hugN, _hugS, _hugE, _hugW;
		
		Mode(boolean hugN, boolean hugS, boolean hugE, boolean hugW)
			{
			this._hugN = hugN;
			this._hugS = hugS;
			this._hugE = hugE;
			this._hugW = hugW;
			}
		}
	
	private MapResizer() {}

	/**
	 * Offsets are never negative because resize has already checked size against originalSize.
	 * E.g. growing 10x10 to 13x12 gives C the offset (1, 1), putting the odd extra column on the
	 * east side, and gives SE (3, 2).
	 */
	private static Point calcOffset(Mode mode, Dimension size, Dimension originalSize)
		{
		final Point offset = new Point();
		
		if(mode._hugN)
			offset.y = 0;
		else if(mode._hugS)
			offset.y = size.height - originalSize.height;
		else
			offset.y = (size.height - originalSize.height) / 2;
		
		if(mode._hugE)
			offset.x = size.width - originalSize.width;
		else if(mode._hugW)
			offset.x = 0;
		else
			offset.x = (size.width - originalSize.width) / 2;
		
		return offset;
		}

	public static Point resize(DMMapModel map, Dimension size, Mode mode) throws UserVisibleException
		{
		Dimension originalSize = map.getSize();
		// Either dimension being smaller is refused, even if the other one grows.
		if (size.width < originalSize.width || size.height < originalSize.height)
			throw new UserVisibleException("Currently resizing may only be used to make a Map larger.");
		
		// Null, not a zero offset, signals that nothing changed, so callers must check for it.
		if(size.equals(originalSize))
			return null;
		
		final Point offset = calcOffset(mode, size, originalSize);
			
		// Both floor layers get the same offset so they stay aligned.
		map.pokeFloor(resizeFloor(map.peekFloor(), size, offset));
		map.pokeFloor0(resizeFloor(map.peekFloor0(), size, offset));

		adjustCreatures(map, offset);
		adjustItems(map, offset);
		adjustTiles(map, offset);
		adjustWalls(map, offset);
		adjustFoW(map, offset);
		adjustTemplates(map, offset);
		adjustMarkers(map, offset);

		return offset;
		}

	/**
	 * The size is in squares, as the judge enters it; the map counts in grid cells, grid scale of
	 * them to a square. The movement mode is the grid scale the map is to have: 1 snaps to squares,
	 * 10 moves freely. Rescaling the content of an existing map is not supported, so a different
	 * movement mode is refused; 0 means none was chosen.
	 */
	public static Point resize(DMMapModel map, Dimension size, Mode mode, int moveMode) throws UserVisibleException
		{
		int scale = map.peekGridScale();
		if (moveMode > 0 && moveMode != scale)
			throw new UserVisibleException("The movement mode of an existing Map cannot be changed; keep it at " + (scale == 1 ? "Snap" : "Free") + '.');

		// E.g. 20 by 15 squares at grid scale 2 become 40 by 30 cells before the size checks.
		return resize(map, new Dimension(size.width * scale, size.height * scale), mode);
		}

	/**
	 * Build a Floor array of the given size holding a copy of the old floor shifted by the offset.
	 * @param oldFloor FloorReference.
	 * @param size New Map Size.
	 * @param offset Offset to apply.
	 * @return Reference to the new Floor.
	 */
	private static short[][] resizeFloor(short[][] oldFloor, Dimension size, Point offset)
		{
		// Cells outside the copied block keep Java's default of 0. The copy stays in bounds as
		// long as the old floor matches the map's original size, since the offset plus that extent
		// fits within the new size.
		short[][] floor = new short[size.height][size.width];
	
		for (int y = 0; y < oldFloor.length; y++)
			for (int x = 0; x < oldFloor[y].length; x++)
				floor[y + offset.y][x + offset.x] = oldFloor[y][x];
		return floor;
		}

	private static void adjustCreatures(DMMapModel map, Point offset)
		{
		for(AbstractCreatureInPlay ctr : map.getCreatures())
			ctr.translate(offset);
		}

	private static void adjustItems(DMMapModel map, Point offset)
		{
		for(ItemInPlay item : map.getItems())
			item.translate(offset);
		}

	private static void adjustTiles(DMMapModel map, Point offset)
		{
		for(final AutoScalingImage asi : map.accessBundle_AutoScalingImage().accessBundle())
			{
			final Rectangle originalFootprint = asi.getFootprint();
			// A new rectangle of the same size at the shifted corner replaces the footprint.
			final Point at = new Point(originalFootprint.x + offset.x,originalFootprint.y + offset.y);
			final Rectangle footprint = new Rectangle(at, originalFootprint.getSize());
			asi.setFootprint(footprint);
			}
		}

	private static void adjustWalls(DMMapModel map, Point offset)
		{
		for(final GenericMapWall wall : map.getWalls())
			{
			// Each endpoint is translated and then set back, so this works whether getFrom returns
			// the wall's own point or a copy.
			final Point from = wall.getFrom();
			from.translate(offset.x,offset.y);
			wall.setFrom(from);
				
			final Point to = wall.getTo();
			to.translate(offset.x,offset.y);
			wall.setTo(to);
			}
		}

	private static void adjustFoW(DMMapModel map, Point offset)
		{
		for(final Polygon poly : map.getFOWPolygons())
			poly.translateBy(offset.x,offset.y);
		
		// Runs once, after every polygon has moved.
		map.resetNegativeSpace();
		}

	private static void adjustTemplates(DMMapModel map, Point offset)
		{
		for(MapTemplate template : map.getTemplates())
			{
			final Point2D at = template.getOrigin();
			at.setLocation(at.getX() + offset.x, at.getY() + offset.y);
			
			template.setOrigin(at);
			
			// Cells are shifted in place through accessCells; only the origin is written back
			// through a setter.
			for(final Point2D cell : template.accessCells())
				{
				cell.setLocation(cell.getX() + offset.x, cell.getY() + offset.y);
				}
			}
		}

	private static void adjustMarkers(DMMapModel map, Point offset)
		{
		for(final MapMarker marker : map.accessMarkers())
			{
			marker.setX(marker.getX() + offset.x);
			marker.setY(marker.getY() + offset.y);
			}
		}
	}
