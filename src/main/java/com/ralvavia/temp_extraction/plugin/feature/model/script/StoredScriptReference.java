package com.ralvavia.temp_extraction.plugin.feature.model.script;

import com.calsatro.storedobject.StoredObjectRef;

/**
 * Handle of one script kept in the DM's stored objects; the lock flag follows the entry's own.
 */
public class StoredScriptReference extends StoredObjectRef<Script> {

    public StoredScriptReference(final Script object) {
        assignObject(object);
        setEncrypted(object.isEncrypted());
    }
}
