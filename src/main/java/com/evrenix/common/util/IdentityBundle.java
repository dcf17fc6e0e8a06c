/*
 * Maps keys to values by reference identity (==) rather than equals, so two equal but distinct
 * String keys are separate entries. peek and remove report absence as an empty Optional. poke
 * treats a null value as removal, so a stored null never has to be told apart from a missing key.
 */
package com.evrenix.common.util;

import com.evrenix.common.ObjectCommon;
import com.evrenix.common.ReflectionOnly;

import java.util.IdentityHashMap;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Provides mapping of an arbitrary label to an arbitrary value. The bean impl provides dictionary functionality.
 */
public class IdentityBundle<K, V> {
    private static final Logger lg = Logger.getLogger(IdentityBundle.class);

    private final IdentityHashMap<K, V> _map = new IdentityHashMap<>();

    public final Optional<V> peek(K key) {
        V value = this._map.get(key);
        lg.debug("peek: " + key + " = " + value);
        return Optional.ofNullable(value);
    }

    public final Optional<V> remove(K key) {
        V value = this._map.remove(key);
        lg.debug("removed: " + key + " = " + value);
        return Optional.ofNullable(value);
    }

    public final void poke(K key, V value) {
        ObjectCommon.throwIfNull(key, "key");
        if (null != value) {
            lg.debug("poke: " + key + " > " + value);
            this._map.put(key, value);
        } else {
            lg.debug("poke-remove: " + key);
            this._map.remove(key);
        }
    }

    @ReflectionOnly
    public final IdentityHashMap<K, V> getMap() {
        return this._map;
    }

    @ReflectionOnly
    public final void setMap(final IdentityHashMap<K, V> map) {
        // Clears the map, then copies the given entries in, replacing every existing mapping.
        this._map.clear();
        this._map.putAll(map);
    }
}
