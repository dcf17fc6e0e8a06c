package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;

import java.io.Serializable;

/**
 * Link from a child feature to the feature (and effect, when an effect started it) that ran it.
 */
public class ChildFeatureData implements Serializable {
    private static final long serialVersionUID = -7432719311938457026L;

    private final String parentId;
    private final Pool parentPool;
    private final FeatureToRunSettings settings;

    public ChildFeatureData(FeatureEffectInProgress parent, FeatureToRunSettings settings) {
        this(parent.getFeatureBehaviorInProgress(), settings);
    }

    public ChildFeatureData(FeatureBehaviorInProgress parent, FeatureToRunSettings settings) {
        this.parentId = parent.getId();
        this.parentPool = parent.getSourcePool();
        this.settings = settings == null ? new FeatureToRunSettings() : settings;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * The pool the parent was used from; the child debits it when its settings say so.
     */
    public Pool getParentPool() {
        return parentPool;
    }

    public FeatureToRunSettings getSettings() {
        return settings;
    }
}
