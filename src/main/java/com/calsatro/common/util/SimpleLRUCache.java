/*
 * Map kept in access order that drops the least recently used entry once an insert pushes size
 * past the maximum, calling removingElement first so subclasses can react.
 */
package com.calsatro.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleLRUCache extends LinkedHashMap {

	private int _maxSize;

	public SimpleLRUCache(int initialSize, int maxSize) {
		super(initialSize, 0.75f, true);
		_maxSize = maxSize;
	}

	/**
	 * The limit may only stay the same or grow; with max 50, 60 is accepted and 40 throws.
	 */
	public void setMaxSize(int maxSize) throws UnsupportedOperationException {
		if (maxSize < _maxSize)
			throw new UnsupportedOperationException("New max size (" + maxSize + ") is smaller then the current max size: " + _maxSize);

		_maxSize = maxSize;
	}

	protected final boolean removeEldestEntry(Map.Entry eldest) {
		boolean shouldRemove = size() > _maxSize;
		if (shouldRemove)
			removingElement(eldest);
		return shouldRemove;
	}

	protected void removingElement(Map.Entry eldest) {
		//Subclasses can override for special behavior on element removal.
	}
}
