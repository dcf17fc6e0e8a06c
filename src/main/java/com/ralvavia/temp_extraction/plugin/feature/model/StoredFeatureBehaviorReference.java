/*
 * Wraps a FeatureBehavior as a StoredObjectRef whose encrypted flag is either given by the caller
 * or read from the behavior.
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

import com.calsatro.storedobject.StoredObjectRef;

public class StoredFeatureBehaviorReference
        extends StoredObjectRef<FeatureBehavior> {
    public StoredFeatureBehaviorReference(final FeatureBehavior behavior, final boolean isEncrypted) {
        setEncrypted(isEncrypted);
        assignObject(behavior);
    }

    /**
     * The encrypted flag is read from the behavior, through assignBehavior.
     */
    public StoredFeatureBehaviorReference(final FeatureBehavior behavior) {
        assignBehavior(behavior);
    }

    @Deprecated
    public StoredFeatureBehaviorReference() {

    }

    public void assignBehavior(final FeatureBehavior behavior) {
        assignObject(behavior);
        // Runs after assignObject, so the behavior's own flag overrides any earlier setting.
        setEncrypted(behavior.isEncrypted());
    }
}
