/*
 * Base for keys whose values are Integer image ids, defaulting to UNKNOWN_IMAGE (-1), plus two
 * static passes over a DataMap. Both passes pick the map's keys with
 * DataKeyFilter.IsAssignableFrom on ImageKey and read each value through peekData: peekExportIDs
 * gathers the distinct ids, and rewireIDs replaces each id that has an entry in the wiring map.
 */
package com.evrenix.magehand.key;

import com.evrenix.magehand.data.DataKey;
import com.evrenix.magehand.data.DataKeyFilter;
import com.evrenix.magehand.data.DataMap;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * {@code DataKey} holding {@code Image} reference ids, with
 * {@link #UNKNOWN_IMAGE} as the null object for unresolved references.
 */
public abstract class ImageKey extends DataKey<Integer>
{// ..............................................................................
	private static final Logger lg = Logger.getLogger( ImageKey.class );
	
	
	public static final Integer UNKNOWN_IMAGE = -1;

	@Override
	public Integer peekDefaultValue()
	{
		return UNKNOWN_IMAGE;
	}

	public static Set<Integer>
	peekExportIDs( DataMap map )
	{// ......................................................................
		Set<DataKey<?>> keys = map.filter( new DataKeyFilter.IsAssignableFrom<>( ImageKey.class ) );
		// A set, so an id held by several keys is reported once.
		Set<Integer> ids = new HashSet<>();
		Object data;
		Integer id;
		for( DataKey<?> key : keys )
		{
			// The keys come from the map's own key set, so peekData finds a stored value rather
			// than establishing a default.
			data = map.peekData( key );
			if( data instanceof Integer )
			{
				id = (Integer)data;
				lg.debug( "Encountered ID: " + id );
				ids.add( id );
			}
			else
			{
				lg.error( "Unexpected value: " + data );				
			}
		}
		return ids;
	}//peekExportIDs..........................................................

	public static void
	rewireIDs( DataMap map, Map<Integer,Integer> wiring )
	{// ......................................................................

		Set<DataKey<?>> keys = map.filter( new DataKeyFilter.IsAssignableFrom<>( ImageKey.class ) );
		Object data;
		Integer id;
		Integer rewired;
		for( DataKey<?> key : keys )
		{
			data = map.peekData( key );
			if( data instanceof Integer )
			{
				id = (Integer)data;
				rewired = wiring.get( id );
				// Ids without a mapping keep their value and are only logged; with wiring {3=7},
				// an id of 3 becomes 7 and an id of 5 stays 5.
				if( null != rewired )
				{
					lg.debug( "Rewiring ID: " + id + " to: " + rewired + " for: " + map );
					map.pokeData( (ImageKey)key, rewired );
				}
				else
				{
					lg.warn( "No wiring for ID: " + id + " for: " + map );
				}
			}
			else
			{
				lg.error( "Unexpected value: " + data );				
			}
		}
		
	}//rewireIDs..............................................................
}//ImageKey.........................................................................
