/*
 * Holds one deferred trigger firing: the applied feature it belongs to, which trigger fired, the
 * point it waits for, and the creatures it affects. The behavior, trigger and delay point are
 * fixed at construction. Only the target list changes, and it is filled through the list that
 * getTargets returns.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A trigger of an applied feature that fired but runs later, at the given turn or round point,
 * on the creatures it fired for.
 */
public class DelayedTriggeredFeatureBehavior implements Serializable {
    private static final long serialVersionUID = 2938393557301981873L;

    private final AppliedFeatureBehavior behavior;
    private final FeatureEffectTrigger trigger;
    private final TriggerDelayType delayType;
    private final List<AbstractCreatureInPlay> targets = new ArrayList<>();

    public DelayedTriggeredFeatureBehavior(AppliedFeatureBehavior behavior, FeatureEffectTrigger trigger, TriggerDelayType delayType) {
        this.behavior = behavior;
        this.trigger = trigger;
        this.delayType = delayType;
    }

    public AppliedFeatureBehavior getBehavior() {
        return behavior;
    }

    public FeatureEffectTrigger getTrigger() {
        return trigger;
    }

    public TriggerDelayType getDelayType() {
        return delayType;
    }

    /**
     * Returns the live list, which starts empty and is not copied, so callers add targets to it
     * directly.
     */
    public List<AbstractCreatureInPlay> getTargets() {
        return targets;
    }
}
