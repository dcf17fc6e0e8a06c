/*
 * Backs the set with an IdentityHashMap whose keys are the members and whose values are always
 * Boolean.TRUE. add and remove report a change by checking the previous value the map returns.
 */
package com.calsatro.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A Set that compares its members by identity (==) instead of equals.
 */
public class IdentityHashSet<E> extends AbstractSet<E>
{
	private final IdentityHashMap<E, Boolean> _map;

	public IdentityHashSet()
	{
		_map = new IdentityHashMap<E, Boolean>();
	}

	public IdentityHashSet(int expectedMaxSize)
	{
		_map = new IdentityHashMap<E, Boolean>(expectedMaxSize);
	}

	@Override
	public boolean add(E e)
	{
		// put returns null only for an absent key, because stored values are never null. Adding
		// the same object a second time therefore returns false.
		return _map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o)
	{
		return _map.containsKey(o);
	}

	@Override
	public boolean remove(Object o)
	{
		// remove returns a non-null value only when the object was a member.
		return _map.remove(o) != null;
	}

	@Override
	public void clear()
	{
		_map.clear();
	}

	@Override
	public Iterator<E> iterator()
	{
		return _map.keySet().iterator();
	}

	@Override
	public int size()
	{
		return _map.size();
	}
}
