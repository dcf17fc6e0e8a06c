/*
 * Orders items by their position in a reference list, so items from that list keep their relative
 * order. Items missing from the list sort after all known items, or before them once
 * setNewItemsToTop(true) is called. Two unknown items go to the supplied comparator if there is
 * one, otherwise to natural order if the first is Comparable, and are otherwise treated as equal.
 * Indices are copied into a map once in the constructor, so later edits to the list have no
 * effect.
 */
package com.calsatro.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetainListOrderComparator<T> implements Comparator<T>
	{
	/**
	 * Item to index in the reference list; lookups use equals and hashCode, and for duplicate
	 * items the later put wins, so an item listed at 1 and 4 is held at 4.
	 */
	private Map<T, Integer> _mapOriginalIndices;

	private Comparator<T> _comparator;

	/**
	 * 1 puts unknown items last, -1 puts them first: with a known and b unknown at 1, compare
	 * returns -1 and a sorts first.
	 */
	private int _direction;

	public RetainListOrderComparator(List<T> original)
		{
		this(original, null);
		}

	public RetainListOrderComparator(List<T> original, Comparator<T> comparator)
		{
		_mapOriginalIndices = new HashMap<>();

		// A null list leaves the map empty, so every pair falls through to the comparator or
		// natural order.
		if(original != null)
			{
			final int c = original.size();
			for(int i = 0; i < c; i++)
				_mapOriginalIndices.put(original.get(i), Integer.valueOf(i));
			}

		_comparator = comparator;
		_direction = 1;
		}

	public void setNewItemsToTop(boolean toTop)
		{
		_direction = toTop ? -1 : 1;
		}

	@Override
	public int compare(T a, T b)
		{
		final Integer a_pos = _mapOriginalIndices.get(a);
		final Integer b_pos = _mapOriginalIndices.get(b);

		if(a_pos != null && b_pos != null)
			{
			// Known pair ordered by index difference, e.g. indices 2 and 5 give -3.
			return a_pos.intValue() - b_pos.intValue();
			}
		else if(a_pos != null)
			{
			return -_direction;
			}
		else if(b_pos != null)
			{
			return _direction;
			}
		else if(_comparator != null)
			{
			return _comparator.compare(a, b);
			}
		else if(a instanceof Comparable)
			{
			return ((Comparable) a).compareTo(b);
			}

		return 0;
		}
	}
