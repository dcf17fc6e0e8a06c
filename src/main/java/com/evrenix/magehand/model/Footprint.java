/*
 * Holds a mutable width and height, defaulting to 1 x 1, with a comma-separated text form for
 * reflection-based persistence. getState writes "w,h" through DoubleTuple.format and setState
 * parses it back, while formatDimension builds the "w x h" display text.
 */
package com.evrenix.magehand.model;

import com.evrenix.common.ReflectionOnly;
import com.evrenix.common.util.DoubleTuple;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Width and height dimensions.
 */
public class Footprint implements Serializable
{// .......................................................................
	private static final Logger lg = Logger.getLogger( Footprint.class );

	private double _w;
	private	double _h;
	
	public Footprint()
	{
		this( 1.0, 1.0 );
	}

	/**
	 * Square footprint: Footprint(2.0) is 2 x 2.
	 */
	public Footprint( double dim )
	{
		this( dim, dim );
	}

	public Footprint( double w, double h )
	{
		_w = w;
		_h = h;
	}
	
	public double peekW()
	{
		return _w;
	}
	
	public void pokeW( double w )
	{
		_w = w;
	}
	
	public double peekH()
	{
		return _h;
	}
	
	public void pokeH( double h )
	{
		_h = h;
	}
	
	@ReflectionOnly
	public String getState()
	{
		StringBuilder state = new StringBuilder();
		state.append( DoubleTuple.format( _w )).append( ',' ).append( DoubleTuple.format( _h )); 
		return new String( state.toString() );
	}
	
	@ReflectionOnly
	public void setState( String state )
	{
		// Parse failures, including a missing second token, are logged instead of thrown; if the
		// width parses and the height does not, _w keeps its new value and _h its old one.
		try
		{
			StringTokenizer sToke = new StringTokenizer( state, "," );
			_w = Double.parseDouble( sToke.nextToken() ); 
			_h = Double.parseDouble( sToke.nextToken() ); 
		}
		catch( Exception e )
		{
			lg.error( "Failed to parse state: " + state );
		}
	}
	
	public static String formatDimension(  double w, double h )
	{
		StringBuilder dim = new StringBuilder();
		dim.append( DoubleTuple.format( w )).append( " x " ).append( DoubleTuple.format( h ) );
		return dim.toString();
	}
}//Footprint...................................................................
