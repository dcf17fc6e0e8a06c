/*
 * Holds a mutable x, y, z coordinate triple, built from numbers, from another Position, or from a
 * JavaFX Node's translate values with an explicit z. apply writes x and y back to a Node's
 * translation, while z is carried separately and changed through withZ, which returns a new
 * Position. getState and setState convert to and from the "x,y,z" text used for reflection-based
 * persistence, and toString wraps the same text as "Pos (x,y,z)".
 */
package com.evrenix.magehand.model;

import com.evrenix.common.ReflectionOnly;
import com.evrenix.common.util.DoubleTuple;

import java.io.Serializable;
import java.util.StringTokenizer;

import javafx.geometry.Point3D;
import javafx.scene.Node;

import org.apache.log4j.Logger;

/**
 * Scene position.
 * 
 * x, y, and z coordinate tuple.
 */
public final class Position implements Serializable
{// .........................................................................
	private static final Logger lg = Logger.getLogger( Position.class );

	private double _x;
	private double _y;
	private double _z;
	
	public Position()
	{
		this( 0.0, 0.0, 0.0 );
	}
	
	public Position( double x, double y, double z )
	{
		_x = x;
		_y = y;
		_z = z;
	}
	
	public Position( Node node, double z )
	{
		// The node supplies only x and y; z comes from the caller.
		this( node.getTranslateX(), node.getTranslateY(), z );
	}

	public Position( Position position )
	{
		this( position._x, position._y, position._z );
	}
	
	public double peekX()
	{
		return _x;
	}
	
	public double peekY()
	{
		return _y;
	}
	
	public double peekZ()
	{
		return _z;
	}
	
	public Point3D peekPoint()
	{
		return new Point3D( _x, _y, _z );
	}

	public void
	apply( Node node )
	{// ......................................................................
		node.setTranslateX( _x );
		// Only translateX and translateY are set; the node's translateZ is left as it was.
		node.setTranslateY( _y );
	}

	public Position
	withZ( double z )
	{// ......................................................................
		// Returns a new instance and leaves this one unchanged.
		return new Position( _x, _y, z );
	}//withZ..................................................................

	@ReflectionOnly
	public String getState()
	{
		StringBuilder state = new StringBuilder();
		format( state ); 
		return new String( state.toString() );
	}

	@ReflectionOnly
	public void setState( String state )
	{
		// Expects three comma-separated numbers such as "1.5,2,0"; a missing token or bad number
		// is logged with its exception, and coordinates parsed before the failure keep their new
		// values.
		try
		{
			StringTokenizer sToke = new StringTokenizer( state, "," );
			_x = Double.parseDouble( sToke.nextToken() ); 
			_y = Double.parseDouble( sToke.nextToken() ); 
			_z = Double.parseDouble( sToke.nextToken() ); 
		}
		catch( Exception e )
		{
			lg.error( "Failed to parse state: " + state, e );
		}
	}
	
	private void
	format( StringBuilder state )
	{// ......................................................................
		state.append( DoubleTuple.format( _x ))
			.append( ',' )
			.append( DoubleTuple.format( _y )).append( ',' )
			.append( DoubleTuple.format( _z ));
	}//format.................................................................
	
	@Override
	public String 
	toString()
	{// ......................................................................
	    StringBuilder s = new StringBuilder( "Pos (" );
    	format( s );
	    s.append( ')' );
		return s.toString();
	}//toString...............................................................

}//Position........................................................................
