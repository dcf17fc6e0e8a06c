package com.evrenix.magehand.data;

/**
 * Chooses keys of a {@link DataMap}.
 */
public interface DataKeyFilter
{
	boolean accept( DataKey<?> key );

	/**
	 * Accepts the keys that are instances of the given key class or of its subclasses.
	 */
	public static class IsAssignableFrom<K extends DataKey<?>> implements DataKeyFilter
	{
		private final Class<K> _type;

		public IsAssignableFrom( Class<K> type )
		{
			_type = type;
		}

		@Override
		public boolean accept( DataKey<?> key )
		{
			return _type.isAssignableFrom( key.getClass() );
		}
	}
}
