package com.ralvavia.temp_extraction.plugin.feature.model.pool;

import com.calsatro.storedobject.StoredObjectRef;

/**
 * Handle of one pool kept in the DM's stored objects; the lock flag follows the entry's own.
 */
public class StoredPoolReference extends StoredObjectRef<Pool> {

    public StoredPoolReference(final Pool object) {
        assignObject(object);
        setEncrypted(object.isEncrypted());
    }
}
