package com.calsatro.res.server;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands out unused short IDs from a range. The search for a free ID starts at the start value,
 * goes up to max and then wraps around to min.
 */
public class IDManager {
	private final short _start;
	private final short _min;
	private final short _max;
	private final Set<Short> _assigned = new HashSet<Short>();
	private short _next;

	public IDManager(short start, short min, short max) {
		_start = start;
		_min = min;
		_max = max;
		_next = start;
	}

	public synchronized void assignID(Short id) {
		_assigned.add(id);
	}

	public synchronized void unassignID(Short id) {
		_assigned.remove(id);
	}

	public synchronized boolean isAssigned(Short id) {
		return _assigned.contains(id);
	}

	/**
	 * Assigns and returns the next free ID. Throws IllegalStateException when the range is full.
	 */
	public synchronized Short getNextIDToAssign() {
		int size = _max - _min + 1;
		if (_assigned.size() >= size)
			throw new IllegalStateException("No free IDs left between " + _min + " and " + _max);
		short id = _next;
		while (_assigned.contains(id))
			id = (id >= _max) ? _min : (short) (id + 1);
		_next = (id >= _max) ? _min : (short) (id + 1);
		Short key = Short.valueOf(id);
		_assigned.add(key);
		return key;
	}

	@Override
	public String toString() {
		return "IDManager [" + _min + ".." + _max + ", from " + _start + ", " + _assigned.size() + " assigned]";
	}
}
