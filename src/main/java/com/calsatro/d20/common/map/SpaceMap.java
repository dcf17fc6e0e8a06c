package com.calsatro.d20.common.map;

import java.awt.geom.Point2D;

/**
 * Converts map (world) coordinates, measured in cells, into view or pixel coordinates.
 */
public interface SpaceMap
{
	/** A world position to its place in the view. */
	Point2D.Double mapFromWorldToView( Point2D.Double pointOnMap );
	
	/** A world length or delta to pixels; no offset is applied. */
	Point2D.Double mapFromWorldToPixel( double x, double y );
	
	/**
	 * One pixel per cell and no offset: world and pixel coordinates are the same.
	 */
	public static class Trivial implements SpaceMap
	{
		@Override
		public Point2D.Double mapFromWorldToView( Point2D.Double pointOnMap )
		{ return new Point2D.Double( pointOnMap.x, pointOnMap.y ); }
		
		@Override
		public Point2D.Double mapFromWorldToPixel( double x, double y )
		{ return new Point2D.Double( x, y ); }
	}
}
