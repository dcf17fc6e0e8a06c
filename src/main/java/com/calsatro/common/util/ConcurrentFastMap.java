/*
 * Wraps a shared-mode javolution FastMap behind the Map interface and surrounds each call with an
 * access to a volatile field. Read methods do a volatile read before touching the map. Methods
 * that change the map do a volatile write afterwards, so a reader's volatile read comes after a
 * writer's earlier volatile write in memory-model order. The value stored in the field has no
 * meaning.
 */
package com.calsatro.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javolution.util.FastComparator;
import javolution.util.FastMap;

public class ConcurrentFastMap<K,V> implements Map<K,V>
{
	/**
	 * Accessed only for its memory-ordering effect; its value is never used.
	 */
	private volatile boolean _preventReorder;
	private FastMap<K,V> _map;
	
	public ConcurrentFastMap() 
	{
		
		// Uses a default capacity of 4 and the default comparators for keys and values.
		this(4, FastComparator.DEFAULT, FastComparator.DEFAULT);
	}

	public ConcurrentFastMap(int size)
	{
		this(size, FastComparator.DEFAULT, FastComparator.DEFAULT);
	}

	public ConcurrentFastMap(FastComparator keyComparator) 
	{
		this(4, keyComparator, FastComparator.DEFAULT);
	}

	public ConcurrentFastMap (int size, FastComparator keyComparator) 
	{
		this(size, keyComparator, FastComparator.DEFAULT);
	}
	
	@SuppressWarnings("unchecked")
	public ConcurrentFastMap (int size, FastComparator keyComparator, FastComparator valueComparator)
	{
		_map = new FastMap(size).setShared(true).setKeyComparator(keyComparator).setValueComparator(valueComparator);
	}
	
	/**
	 * Lets a caller that reads the map in other ways, such as headNoVolatile or entries kept from
	 * earlier, perform the same volatile read that the accessors do.
	 */
	public void forceVolatileRead()
	{
		boolean ignore = _preventReorder;
	}
	
	/**
	 * The write counterpart, for changes made other than through put, putIfAbsent, remove, putAll
	 * or clear.
	 */
	public void forceVolatileWrite()
	{
		_preventReorder = false;
	}

	public int size() {
		boolean ignore = _preventReorder;
		return _map.size();
	}


	public boolean isEmpty() {
		boolean ignore = _preventReorder;
		return _map.isEmpty();
	}

	
	public boolean containsKey(Object key) {
		boolean ignore = _preventReorder;
		return _map.containsKey(key);
	}

	
	public boolean containsValue(Object value) {
		boolean ignore = _preventReorder;
		return _map.containsValue(value);
	}

	
	public V get(Object key) {
		boolean ignore = _preventReorder;
		return _map.get(key);
	}

	
	public V put(K key, V value) {
		boolean ignore = _preventReorder;
		V put = _map.put(key, value);
		_preventReorder = false;
		return put;
	}

	public V putIfAbsent(K key, V value) 
	{
		boolean ignore = _preventReorder;
		V put = _map.putIfAbsent(key, value);
		_preventReorder = false;
		return put;
	}

	
	public V remove(Object key) {
		boolean ignore = _preventReorder;
		V removed = _map.remove(key);
		_preventReorder = false;
		return removed;
	}

	
	/**
	 * Unlike put, no volatile read comes before the call; only the trailing write is done.
	 */
	public void putAll(Map<? extends K, ? extends V> m) {
		_map.putAll( m );
		_preventReorder = false;
	}

	
	public void clear() {		
		_map.clear();
		_preventReorder = false;
	}

	public FastMap.Entry<K, V> head()
	{
		boolean ignore = _preventReorder;
		return _map.head();
	}
	public FastMap.Entry<K, V> tail()
	{
		boolean ignore = _preventReorder;
		return _map.tail();
	}
	/**
	 * Skips the volatile read and leaves ordering to the caller, for example through
	 * forceVolatileRead.
	 */
	public FastMap.Entry<K, V> headNoVolatile()
	{
		return _map.head();
	}
	public FastMap.Entry<K, V> tailNoVolatile()
	{
		return _map.tail();
	}

	
	public Set<K> keySet() {
		boolean ignore = _preventReorder;
		return _map.keySet();
	}

	
	public Collection<V> values() {
		boolean ignore = _preventReorder;
		return _map.values();
	}

	
	public Set<Entry<K, V>> entrySet() {
		boolean ignore = _preventReorder;
		return _map.entrySet();
	}
	
	
	@Override
	public boolean equals(Object o) 
	{
		boolean ignore = _preventReorder;
		return _map.equals(o);
	}



	@Override
	public int hashCode() {
		boolean ignore = _preventReorder;
		return _map.hashCode();
	}

}
