package com.evrenix.magehand.data;

import com.evrenix.common.format.FormatCommon;

import java.io.Serializable;

/**
 * Declare {@link Serializable} value holder for the {@code Hand}.
 * <p>
 * The class name is used as the {@code Key}.  (Reflection with {@code equals}
 * implementation.)
 * <p>
 * Keys are used to declare type safe slots for the {@code Value} storage.
 * <p>
 * Name and define instances as constants where the storage holds the {@code Value}.
 * <p>
 * We prefer {@literal Key} as the trailing term, though you have the option
 * to use either {@literal Key} or {@literal DK} based on your preference.
 *
 * @param <D> paired {@link Serializable} value type
 */
public abstract class DataKey<D extends Serializable> implements Serializable
{
	/**
	 * Use the class name as the full name, converting from {@literal PascalCase}
	 * to English words. 
	 *
	 * @return formatted name based on the class name
	 */
	public String peekFullName()
	{
		// The simple name drives display, so a subclass named "TorchLightKey" has "Key" stripped
		// before "TorchLight" is split into words.
		String name = getClass().getSimpleName();
		
		// Remove suffix based on convention that '-Key' is redundant
		String bareName = FormatCommon.stripSuffix( name, "Key" );
		
		// Try again as the alternative '-DK' is used; fails to missing Key suffix
		if( name.length() == bareName.length() )
		{
			// An unchanged length means no "Key" suffix was found, so the "DK" ending is tried
			// next.
			bareName = FormatCommon.stripSuffix( name, "DK" );
		}
		
		// Use the PascalCase separation for the output
		return new String( FormatCommon.pascalToSpace( bareName ) );
	}
	
	/**
	 * For subclasses that have no sensible default; the message names the concrete key class.
	 */
	protected static class DefaultValueRequiredException extends RuntimeException
	{// ......................................................................
		
		public DefaultValueRequiredException( DataKey<?> key )
		{
			super( key.getClass().getName() + " does not provide a default value. Make sure to poke a valid value to use this DataKey." );
		}
		
	}//DefaultValueRequiredException.................................................
	
	/**
	 * Provide a default value for the {@code Key}.
	 * 
	 * @return single default {@link Serializable} instance
	 */
	public abstract D peekDefaultValue();
	
	@SuppressWarnings("unchecked")
	@Override
	public final boolean equals( Object o )
	{
		if( o instanceof DataKey )
		{
			// Keys are equal by class name, so every instance of one subclass addresses the same
			// slot in the store.
			return peekId().equals( ( (DataKey<Serializable>)o ).peekId() );
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		return peekId().hashCode();
	}

	/**
	 * This uses the fully qualified name, so keys sharing a simple name in different packages stay
	 * distinct.
	 */
	public final String peekId()
	{
		return getClass().getName();
	}
	
	@Override
	public String toString()
	{
		return getClass().getName();
	}
}
