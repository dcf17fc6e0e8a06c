package com.calsatro.d20.common.map;

import java.awt.Point;
import java.util.ArrayDeque;

/**
 * Cell operations on floor layers, which are indexed [row][column].
 */
public final class MapUtil
{
	private MapUtil()
	{
	}
	
	/**
	 * Paints the orthogonally connected region of cells that share the id found at the start cell.
	 * A start outside the floor, or one that already holds the id, changes nothing.
	 */
	public static void flood( short[][] floor, Point start, short id )
	{
		if( null == floor || null == start )
			return;
		if( start.y < 0 || start.y >= floor.length || start.x < 0 || start.x >= floor[start.y].length )
			return;
		
		final short target = floor[start.y][start.x];
		if( target == id )
			return;
		
		ArrayDeque<Point> open = new ArrayDeque<Point>();
		floor[start.y][start.x] = id;
		open.add( new Point( start ) );
		while( !open.isEmpty() )
		{
			Point p = open.poll();
			visit( floor, p.x + 1, p.y, target, id, open );
			visit( floor, p.x - 1, p.y, target, id, open );
			visit( floor, p.x, p.y + 1, target, id, open );
			visit( floor, p.x, p.y - 1, target, id, open );
		}
	}
	
	private static void visit( short[][] floor, int x, int y, short target, short id, ArrayDeque<Point> open )
	{
		if( y < 0 || y >= floor.length || x < 0 || x >= floor[y].length )
			return;
		if( floor[y][x] != target )
			return;
		floor[y][x] = id;
		open.add( new Point( x, y ) );
	}
}
