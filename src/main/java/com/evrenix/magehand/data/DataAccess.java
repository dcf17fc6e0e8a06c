package com.evrenix.magehand.data;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

/**
 * Typed access to values stored per {@link DataKey}.
 */
public interface DataAccess
{
	/**
	 * True when a value is stored for the key.
	 */
	boolean isPresent( DataKey<?> key );

	/**
	 * The stored value; a missing value is replaced by the key's default, which is then stored.
	 */
	<D extends Serializable> D peekData( DataKey<D> key );

	/**
	 * The stored value, or empty when none is stored; nothing is stored by asking.
	 */
	<D extends Serializable> Optional<D> optionData( DataKey<D> key );

	/**
	 * Stores the value for the key, replacing any earlier one. Null values are refused.
	 */
	<D extends Serializable> void pokeData( DataKey<D> key, D value );

	<D extends Serializable> void removeData( DataKey<D> key );

	/**
	 * Stores the marker, so {@link #isPresent(DataKey)} is true for it.
	 */
	void markData( MarkerKey key );

	/**
	 * Removes the marker when present, stores it otherwise.
	 */
	void toggleMarker( MarkerKey key );

	/**
	 * The stored keys the filter accepts.
	 */
	Set<DataKey<?>> filter( DataKeyFilter filter );
}
