package com.calsatro.common.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * CrossReference - A utility class backed by two HashMaps to allow for fast lookups by key or by value.
 */
public class CrossReference
	implements Serializable, Map
{
	/**
	 * Keys and values are both unique. _keyMap maps key to value and _valueMap maps value to key;
	 * each is kept as the mirror of the other.
	 */
	private HashMap _keyMap;
	private HashMap _valueMap;

	public CrossReference()
	{
		_keyMap = new HashMap();
		_valueMap = new HashMap();
	}

	/**
	 * @param size expected number of entries
	 */
	public CrossReference(int size)
	{
		// Capacity size*3/2+1 keeps the expected entries under HashMap's default 0.75 load factor.
		// For size 100 this gives 151, and 100/151 is about 0.66, so no rehash.
		_keyMap = new HashMap(size * 3 / 2 + 1);
		_valueMap = new HashMap(size * 3 / 2 + 1);
	}

	/**
	 * @return key that was displaced by foreign key.
	 * @see com.calsatro.common.util.CrossReference#doPut(java.lang.Object, java.lang.Object, boolean)
	 */
	public Object put(Object key, Object value) {
		// Unlike Map.put, this returns the key that previously held the value, not the previous
		// value.
		return doPut(key, value, true);
	}

	/**
	 * @return key that was displaced by foreign key.
	 * @see com.calsatro.common.util.CrossReference#doPut(java.lang.Object, java.lang.Object, boolean)
	 */
	public Object putReturnPrevKey(Object key, Object value) {
		return doPut(key, value, true);
	}

	/**
	 * @return value that was displaced by foreign key.
	 * @see com.calsatro.common.util.CrossReference#doPut(java.lang.Object, java.lang.Object, boolean)
	 */
	public Object putReturnPrevVal(Object key, Object value) {
		return doPut(key, value, false);
	}

	/**
	 * @param returnPrevKey - true iff return key should be the key previously associated w/ the value, false for the
	 * value previously associated w/ the key
	 */
	private Object doPut(Object key, Object value, boolean returnPrevKey)
	{
		boolean isKeyKnownByVal;
		Object prevKey;

		// A null from get counts as absent, so null keys or values are not treated as known.
		isKeyKnownByVal = (prevKey = _valueMap.get(value)) != null;

		boolean isValKnownByKey;
		Object prevVal;

		isValKnownByKey = (prevVal = _keyMap.get(key)) != null;

		// Dropping the old partner on each side keeps the pairing one-to-one. With a->1 and b->2,
		// put(a,2) removes b and 1, leaving only a->2.
		if (isKeyKnownByVal)
		{
			// replacing key value, remove previous key from the keyMap
			_keyMap.remove(prevKey);
		}
		if (isValKnownByKey)
		{
			// replacing value for the key, remove previous value from the
			// valueMap
			_valueMap.remove(prevVal);
		}

		_valueMap.put(value, key);
		_keyMap.put(key, value);

		return returnPrevKey ? prevKey : prevVal;	
	}
	
	public int size() {
		return _keyMap.size();
	}

	public void clear() {
		_keyMap.clear();
		_valueMap.clear();
	}

	public Object getByKey(Object key) {
		return _keyMap.get(key);
	}

	public Object removeByKey(Object key) {
		Object value = _keyMap.remove(key);
	
		if (value != null)
		{
			_valueMap.remove(value);
		}
	
		return value;
	}

	public boolean containsKey(Object key) {
		return _keyMap.containsKey(key);
	}

	public Object getByValue(Object value) {
		return _valueMap.get(value);
	}

	public Object removeByValue(Object value) {
		Object key = _valueMap.remove(value);
	
		if (key != null)
		{
			_keyMap.remove(key);
		}
	
		return key;
	}

	public boolean containsValue(Object value) {
		return _valueMap.containsKey(value);
	}

	public Map getKeyMap() {
		return Collections.unmodifiableMap(_keyMap);
	}

	public Map getValueMap() {
		return Collections.unmodifiableMap(_valueMap);
	}

	public boolean isEmpty() {
		return _keyMap.isEmpty();
	}

	public Object get(Object key) {
		return getByKey(key);
	}

	public Object remove(Object key)
	{
		return removeByKey(key);
	}

	public void putAll(Map map)
	{
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();

			put(entry.getKey(), entry.getValue());
		}
	}

	public Set keySet()
	{
		return Collections.unmodifiableSet(_keyMap.keySet());
	}

	public Set valueSet()
	{
		return Collections.unmodifiableSet(_valueMap.keySet());
	}

	public Collection keys()
	{
		return keySet();
	}

	/**
	 * Returns the set of values, which has no duplicates.
	 */
	public Collection values()
	{
		return valueSet();
	}

	public Set entrySet()
	{
		return Collections.unmodifiableMap(_keyMap).entrySet();
	}

	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		// Equal only to another CrossReference with the same pairs, never to some other Map.
		if (!(o instanceof CrossReference))
			return false;
		CrossReference cr = (CrossReference) o;
		return _keyMap.equals(cr._keyMap) && _valueMap.equals(cr._valueMap);
	}

	public int hashCode()
	{
		int hashCode = 1;
		hashCode = 31 * hashCode + (_keyMap == null ? 0 : _keyMap.hashCode());
		hashCode = 31 * hashCode + (_valueMap == null ? 0 : _valueMap.hashCode());
		return hashCode;
	}

}
