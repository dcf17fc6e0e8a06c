package com.evrenix.magehand.data;

/**
 * Key whose presence is the information: it is set with {@link DataAccess#markData(MarkerKey)},
 * tested with {@link DataAccess#isPresent(DataKey)} and cleared with removeData.
 */
public abstract class MarkerKey extends DataKey<DataMarker>
{
	/**
	 * A marker has no default: reading an absent one must not set it.
	 */
	@Override
	public DataMarker peekDefaultValue()
	{
		throw new DefaultValueRequiredException( this );
	}
}
