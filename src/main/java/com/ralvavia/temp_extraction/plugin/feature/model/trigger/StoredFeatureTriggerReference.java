package com.ralvavia.temp_extraction.plugin.feature.model.trigger;

import com.calsatro.storedobject.StoredObjectRef;

/**
 * Handle of one feature trigger kept in the DM's stored objects; the lock flag follows the entry's own.
 */
public class StoredFeatureTriggerReference extends StoredObjectRef<FeatureTrigger> {

    public StoredFeatureTriggerReference(final FeatureTrigger object) {
        assignObject(object);
        setEncrypted(object.isEncrypted());
    }
}
