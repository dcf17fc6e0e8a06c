package com.calsatro.util;

import java.io.Serializable;

/**
 * A simple packet holding a key and an owner. Can have a key, owner, or both, or neither. 
 */
public final class CryptPacket implements Serializable {

    private static final long serialVersionUID = 4139564477985483039L;

    /**
     * Either field may be null; hasKey and hasOwner report which ones are set.
     */
    private final String _owner, _key;

    /**
     * 
     * @param key Optional
     * @param owner Optional
     */
    public CryptPacket(String key, String owner) {
        this._key = key;
        this._owner = owner;    
    }

    public boolean hasKey() {
        return null != _key;
    }

    public boolean hasOwner() {
        return null != _owner;
    }

    public String getKey() {
        return _key;
    }

    public String getOwner() {
        return _owner;
    }

    /**
     * False whenever either owner is null, so a missing owner never matches anything; the
     * comparison ignores case.
     */
    public boolean matchesOwner(String owner) {
        return (null != owner) && (null != _owner) && _owner.equalsIgnoreCase(owner);
    }


}
