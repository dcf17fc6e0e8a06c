/*
 * Sorts only when listing: each call builds a fresh TreeMap copy ordered by the String.valueOf
 * text of each key, so keys(), keySet() and entrySet() all report the same order. The stored
 * entries themselves stay unsorted in the underlying table.
 */
package com.calsatro.d20.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that list, and so store, their keys in sorted order.
 */
@SuppressWarnings("serial")
public class SortedProperties extends Properties {

	/**
	 * Comparing by text lets keys that are not Strings sort too; two keys with the same text
	 * collapse into one entry in the copy.
	 */
	private static final Comparator<Object> BY_TEXT = Comparator.comparing(String::valueOf);

	private synchronized TreeMap<Object, Object> sortedCopy() {
		TreeMap<Object, Object> sorted = new TreeMap<Object, Object>(BY_TEXT);
		for (Map.Entry<Object, Object> e : super.entrySet())
			sorted.put(e.getKey(), e.getValue());
		return sorted;
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(sortedCopy().keySet());
	}

	@Override
	public Set<Object> keySet() {
		// The returned sets are snapshots that cannot be modified, and later changes to the
		// properties do not show in them.
		return Collections.unmodifiableSet(new LinkedHashSet<Object>(sortedCopy().keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(sortedCopy().entrySet()));
	}
}
