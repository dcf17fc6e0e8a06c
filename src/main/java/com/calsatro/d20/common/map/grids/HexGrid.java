package com.calsatro.d20.common.map.grids;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * Flat-topped hexagons in columns, odd columns shifted down by half a hexagon. The settings are
 * static and are set before each drawing pass.
 */
public final class HexGrid
{
	private static double _borders = 0;
	/** Flat side to flat side. */
	private static double _height = 0;
	/** Length of one side, which is also the centre-to-corner radius. */
	private static double _side = 0;
	
	private HexGrid()
	{
	}
	
	public static void setBorders( double borders )
	{
		_borders = borders;
	}
	
	public static void setHeight( double height )
	{
		_height = height;
		_side = height / Math.sqrt( 3 );
	}
	
	/**
	 * Outline of the hexagon at the given column and row, in pixels.
	 */
	static Path2D.Double buildHex( int col, int row )
	{
		final double s = _side;
		final double t = s / 2;
		final double r = _height / 2;
		
		final double x = _borders + col * ( s + t );
		final double y = _borders + row * _height + ( ( col & 1 ) == 1 ? r : 0 );
		
		Path2D.Double hex = new Path2D.Double();
		hex.moveTo( x + t, y );
		hex.lineTo( x + s + t, y );
		hex.lineTo( x + s + 2 * t, y + r );
		hex.lineTo( x + s + t, y + _height );
		hex.lineTo( x + t, y + _height );
		hex.lineTo( x, y + r );
		hex.closePath();
		return hex;
	}
	
	public static void drawHex( int col, int row, Graphics2D g2 )
	{
		g2.draw( buildHex( col, row ) );
	}
}
