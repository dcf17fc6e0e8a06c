/*
 * Stores Serializable values in a HashMap keyed by DataKey, with reads, writes, removal, marker
 * toggling and key filtering. Every change goes through a lazily created ObservableMapWrapper over
 * the same map, so JavaFX listeners reached through observeData see it, and each access is guarded
 * by synchronizing on _data. peekData stores a key's default value on its first read, while
 * isPresent and optionData report absence without storing anything. getData and setData copy the
 * whole content out and in.
 */
package com.evrenix.magehand.data;

import com.evrenix.common.ReflectionOnly;
import com.sun.javafx.collections.ObservableMapWrapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyMapWrapper;

import org.apache.log4j.Logger;

public class DataMap implements DataAccess,	Serializable
{// ..........................................................................
	private static final Logger lg = Logger.getLogger( DataMap.class );

	
	/**
	 * Backing store and also the lock for every synchronized block here. pokeData rejects null, so
	 * a null from get always means the key is absent.
	 */
	private final Map<DataKey<? extends Serializable>, Serializable> _data = new HashMap<>();
	/**
	 * Transient and built on demand by peekObs, so after deserialization it is null and gets
	 * rebuilt around the restored _data.
	 */
	private transient ObservableMapWrapper<DataKey<? extends Serializable>, Serializable> _obsData = null;

	/**
	 * Obtain the observable map wrapper of the map store.
	 *
	 * @return reference to the single internal wrapper instance
	 */
	private ObservableMapWrapper<DataKey<? extends Serializable>, Serializable>peekObs()
	{
		if( null == _obsData )
		{
			_obsData = new ObservableMapWrapper<>( _data );
		}
		return _obsData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isPresent( DataKey<?> key )
	{
		synchronized( _data )
		{
			return peekObs().containsKey( key ); 
		}
	}
	
	public <T extends Serializable> void
	ifPresent( DataKey<T> key, Consumer<? super T> consumer )
	{// ......................................................................
		T data = null;
		boolean present = false;
		synchronized( _data )
		{
			// isPresent and peekData lock _data again; monitors are reentrant, so the check and
			// the read happen as one step. The consumer runs only after the lock is released.
			if( isPresent( key ) )
			{
				present = true;
				data = peekData( key );
			}
		}
		if( present )
		{
			consumer.accept( data );
		}
	}//ifPresent.............................................................
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final <D extends Serializable> D peekData( DataKey<D> key )
	{
		synchronized( _data )
		{
			Object value = peekObs().get( key );
			if( null != value )
			{
				if( lg.isTraceEnabled() )
				{
					lg.trace( "Key: " + key + " with Value: " + value );
				}
				try
				{
					return (D)value;
				}
				catch( ClassCastException cce )
				{
					lg.error( "Key: " + key + " has invalid Value object: " + value.getClass().getName() );
					return key.peekDefaultValue();
				}
			}
			else
			{
				// On an absent key the default is stored before it is returned, so a plain read
				// adds an entry that listeners and later isPresent calls see.
				lg.info( "Key: " + key + " does not have value, establishing default." );
				D defaultValue = key.peekDefaultValue();
				peekObs().put( key, defaultValue );
				return defaultValue;
			}			
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <D extends Serializable> Optional<D>
	optionData( DataKey<D> key )
	{
		synchronized( _data )
		{
			// Checking presence first makes an absent key give Optional.empty instead of storing
			// the default as peekData would.
			return isPresent( key ) ? Optional.of( peekData( key ) ) : Optional.empty();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final <D extends Serializable> void
	pokeData( DataKey<D> key,  D value )
	{
		if( null == value )
		{
			throw new NullPointerException( "A null value is not allowed." );
		}
		
		synchronized( _data )
		{
			Object previous = peekObs().put( key, value );
			if( lg.isTraceEnabled() )
			{
				lg.trace( "Key: " + key.peekId() + " stored Value: " + value );
				if( null != previous )
				{
					lg.trace( "Displayed previous value: " + previous );
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final <D extends Serializable> void
	removeData( DataKey<D> key )
	{
		synchronized( _data )
		{
			Object removed = peekObs().remove( key );
			if( null != removed )
			{
				lg.trace( "Removed Value for Key: " + key );
			}
			else
			{
				lg.warn( "Did not remove nonexistent Value for Key: " + key );
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void markData( MarkerKey key )
	{
		// A marker carries no data beyond its key's presence; a new DataMarker is only the stored
		// value.
		pokeData( key, new DataMarker() );
	}

	@Override
	public void toggleMarker( MarkerKey key )
	{// ......................................................................
		if( isPresent( key ))
		{
			removeData( key );		
		}
		else
		{
			markData( key );
		}
	}//toggleMarker..........................................................
	
	@ReflectionOnly
	public final Map<DataKey<? extends Serializable>, Serializable> getData()
	{
		synchronized( _data )
		{
			// Returns a copy, so changes to the result do not reach this map.
			return new HashMap<>( _data );
		}
	}
	
	@ReflectionOnly
	public final void setData( Map<DataKey<? extends Serializable>, Serializable> store )
	{
		synchronized( _data )
		{
			// Clearing first drops keys missing from store; both steps go through the wrapper so
			// listeners are notified.
			peekObs().clear();
			peekObs().putAll( store );
		}
	}

	public final ReadOnlyMapWrapper<DataKey<? extends Serializable>, Serializable> observeData()
	{
		// Each call makes a new read-only wrapper, but all of them view the same observable map.
		return new ReadOnlyMapWrapper<>( peekObs() );
	}
	
	@Override
	public Set<DataKey<?>>
	filter( DataKeyFilter filter )
	{// ......................................................................
		Set<DataKey<?>> keys = new HashSet<DataKey<?>>();
		synchronized( _data )
		{
			// Reads _data directly under the lock and collects into a new set, so the result stays
			// usable after the lock is released.
			for( DataKey<?> key : _data.keySet() )
			{
				if( filter.accept( key ) )
				{
					keys.add( key );
				}			
			}
		}
		return keys;
	}//filter.................................................................
}//DataMap..........................................................................
