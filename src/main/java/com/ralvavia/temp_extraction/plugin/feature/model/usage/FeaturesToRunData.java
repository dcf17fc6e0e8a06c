/*
 * Maps each child feature to the settings it inherits, in insertion order, together with one flag
 * for effect copies. The map is handed out and replaced by reference, so callers edit it in place.
 * equals and hashCode both cover the map and the flag.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Child features an effect (or a whole feature) starts, each with its inheritance settings.
 */
public class FeaturesToRunData implements Serializable {
    private static final long serialVersionUID = 4016960815651208851L;

    /**
     * Feature objects are the keys, so lookups depend on Feature's equals and hashCode; a key
     * changed after insertion may no longer be found. A map passed to the setter replaces this one
     * and need not keep order.
     */
    private Map<Feature, FeatureToRunSettings> featuresToRun = new LinkedHashMap<>();
    private boolean runForRepeatedEffects;

    public Map<Feature, FeatureToRunSettings> getFeaturesToRun() {
        return featuresToRun;
    }

    public void setFeaturesToRun(Map<Feature, FeatureToRunSettings> featuresToRun) {
        this.featuresToRun = featuresToRun;
    }

    /**
     * Whether the copies made by effect multiplication also start the child features.
     */
    public boolean isRunForRepeatedEffects() {
        return runForRepeatedEffects;
    }

    public void setRunForRepeatedEffects(boolean runForRepeatedEffects) {
        this.runForRepeatedEffects = runForRepeatedEffects;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeaturesToRunData)) return false;
        FeaturesToRunData that = (FeaturesToRunData) o;
        return runForRepeatedEffects == that.runForRepeatedEffects && Objects.equals(featuresToRun, that.featuresToRun);
    }

    @Override
    public int hashCode() {
        return Objects.hash(featuresToRun, runForRepeatedEffects);
    }
}
