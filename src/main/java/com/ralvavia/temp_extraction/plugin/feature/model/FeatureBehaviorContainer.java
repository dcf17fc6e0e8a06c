/*
 * Keeps an ordered, serializable list of feature behaviors. The add-or-update, lookup and remove
 * methods locate entries through findBehavoirForFeture, so at most one entry per feature is
 * reached.
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FeatureBehaviorContainer implements Serializable {
    private List<FeatureBehavior> behaviors;

    public List<FeatureBehavior> getBehaviors() {
        return behaviors;
    }

    /**
     * The given list is stored as is, so later adds and removes change the caller's list, and null
     * makes them throw.
     */
    public void setBehaviors(List<FeatureBehavior> behaviors) {
        this.behaviors = behaviors;
    }

    public FeatureBehaviorContainer() {
        behaviors = new ArrayList<>();
    }



    /**
     * Appends without a lookup and can create duplicates, of which only the first is ever found.
     */
    public void add(FeatureBehavior behavior) {
        behaviors.add(behavior);
    }

    /**
     * Keeps the stored object and copies only the enabled flag, so the argument's other fields are
     * dropped.
     */
    public void addBehaviorOrUpdateState(FeatureBehavior behavior) {
        FeatureBehavior exist = findBehavoirForFeture(behavior.getFeature());
        if (exist == null) {
            behaviors.add(behavior);
        } else {
            exist.setEnabled(behavior.isEnabled());
        }
    }

    /**
     * The replacement is appended, so this feature moves to the end of the list.
     */
    public void addBehaviorOrUpdateBehavior(FeatureBehavior behavior) {
        FeatureBehavior exist = findBehavoirForFeture(behavior.getFeature());
        if (exist == null) {
            behaviors.add(behavior);
        } else {
            behaviors.remove(exist);
            behaviors.add(behavior);
        }
    }

    public List<FeatureBehavior> getActiveBehaviors() {
        List<FeatureBehavior> active = new ArrayList<>();
        for (FeatureBehavior behavior : behaviors) {
            if (behavior.isEnabled()) {
                active.add(behavior);
            }
        }
        return active;
    }

    public boolean isContainsBehaviorFor(Feature feature) {
        return findBehavoirForFeture(feature) != null;
    }

    /**
     * False both when nothing matches and when the match is disabled.
     */
    public boolean isBehaviorEnabled(Feature feature) {
        FeatureBehavior behavior = findBehavoirForFeture(feature);
        if (behavior != null && behavior.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * When nothing matches, remove(null) leaves the list unchanged.
     */
    public void removeBehaviorForFeature(Feature feature) {
        FeatureBehavior behavior = findBehavoirForFeture(feature);
        behaviors.remove(behavior);
    }

    /**
     * Uses equals instead of same and skips disabled entries, so it can miss what
     * findBehavoirForFeture returns.
     */
    public FeatureBehavior findActiveBehaviorForFeature(Feature feature) {
        for (FeatureBehavior behavior : behaviors) {
            if (behavior.isEnabled() && behavior.getFeature().equals(feature)) {
                return behavior;
            }
        }
        return null;
    }

    /**
     * Matches by Feature.same (name and type, whatever the level), and every stored behavior must
     * have a non-null feature. Returns null when nothing matches.
     */
    public FeatureBehavior findBehavoirForFeture(Feature feature) {
        for (FeatureBehavior behavior : behaviors) {
            if (behavior.getFeature().same(feature)) {
                return behavior;
            }
        }
        return null;
    }


    public void clear() {
        behaviors.clear();
    }
}
