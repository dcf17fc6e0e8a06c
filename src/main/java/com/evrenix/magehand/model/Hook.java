/*
 * Wraps an Integer id as a value object: look creates one, next yields the id plus one, and clone
 * copies single hooks or a whole list. Equality and hash code depend only on the id, and a Hook
 * also equals an Integer with the same value. The public no-argument constructor starts from the
 * unbound id of -1.
 */
package com.evrenix.magehand.model;

import com.evrenix.common.ReflectionOnly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Link model with resources.
 */
public final class Hook implements Serializable
{// ..........................................................................
	/**
	 * Create an instance for the given id.
	 */
	public static Hook
	look( int value )
	{// ......................................................................
		return new Hook( value );
	}//look...................................................................

	@Override
	public Hook clone()
	{
		return new Hook( getID() );
	}
	public static List<Hook> clone( List<Hook> hooks )
	{
		List<Hook> cloned = new ArrayList<>( hooks.size() );
		for( Hook hook : hooks )
		{
			cloned.add( hook.clone() );
		}
		return cloned;
	}
	
	static final Hook UNBOUND_ID = Hook.look( -1 );
	
	private Integer _id;
	
	@ReflectionOnly
	public Hook()
	{
		_id = UNBOUND_ID._id;
	}
	
	private Hook( int value )
	{
		setID( value );
	}
	
	public Integer
	id()
	{// ......................................................................
		return _id;
	}//id.....................................................................
	
	public Hook
	next()
	{// ......................................................................
		int id = _id; // shadow
		// Checked before adding one because MAX_VALUE + 1 would wrap to MIN_VALUE; the call throws
		// instead.
		if( id == Integer.MAX_VALUE )
		{
			throw new UnsupportedOperationException( "Congratulations, you ran out of positive Integers: " + Integer.MAX_VALUE );
		}
		return new Hook( id + 1 );
	}//next...................................................................

	public int getID()
	{// ......................................................................
		return _id;
	}//getID.................................................................
	
	public void setID( int value )
	{// ......................................................................
		_id = value;
	}//setID.................................................................
	
	@Override
	public boolean equals( Object o )
	{
		// Uses Integer.equals, so look(5).equals(5) is true, while
		// Integer.valueOf(5).equals(look(5)) is false.
		if( o instanceof Integer )
		{
			return _id.equals( o );
		}
		else if( o instanceof Hook )
		{
			return _id.equals( ( (Hook)o )._id );
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Same hash as the Integer id, which keeps it consistent with equals for both Hook and
		// Integer arguments.
		return _id.hashCode();
	}
	
	@Override
	public String toString()
	{
		StringBuffer msg = new StringBuffer();
		// Renders the id in brackets, e.g. [7].
		msg.append( '[' ).append( _id.intValue() ).append( ']' );
		return msg.toString();
	}
}//Hook.............................................................................
