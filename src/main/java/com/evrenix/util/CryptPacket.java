/*
 * Holds an immutable key string and owner string, either of which may be null, and compares owners
 * without regard to case.
 */
package com.evrenix.util;

import java.io.Serializable;

/**
 * Holds a key together with its owner.
 */
public final class CryptPacket implements Serializable {
    private final String _owner;
    private final String _key;

    /**
     * Arguments come key first, then owner.
     */
    public CryptPacket(String key, String owner) {
        _key = key;
        _owner = owner;
    }

    public boolean hasKey() {
        return (null != _key);
    }

    public boolean hasOwner() {
        return (null != _owner);
    }

    public String getKey() {
        return _key;
    }

    public String getOwner() {
        return _owner;
    }

    /**
     * A null on either side gives false, so two null owners never match; stored "admin" matches
     * "ADMIN".
     */
    public boolean matchesOwner(String owner) {
        return ((null != owner) && (null != _owner) && (_owner.equalsIgnoreCase(owner)));
    }
}
