package com.ralvavia.temp_extraction.plugin.handler.effect.api;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;

import java.util.List;

/**
 * Contract for plugin handlers that compute and apply feature effects on creatures. The
 * compatibility lists may hold the NONE or ALL markers instead of concrete values.
 */
public interface FeatureEffectHandler {

    /**
     * Marker value for a compatibility list.
     */
    static final String NONE = "NONE"; // means none of targets are compatible
    /**
     * Marker value for a compatibility list. For modify targets it is matched case-insensitively
     * and selects every effect of the behavior.
     */
    static final String ALL = "ALL"; // means all of targets are compatible

    String getKey();

    HandlerType getType();

    void init(DM dm);

    List<String> getCompatibleGameSystems();

    List<String> getCompatibleFeatureTypes();

    List<String> getCompatibleModifyTargets();

    void beforeCalculation(FeatureBehaviorInProgress behaviorInProgress);

    void afterApply(FeatureBehaviorInProgress behaviorInProgress);

    void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress behaviorInProgress, FeatureEffect effectToHandle, FeatureEffectTrigger trigger);

    void apply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress featureBehaviorInProgress);

    void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress behaviorInProgress, FeatureEffect effectToHandle, FeatureEffectTrigger trigger);

    void cancel(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress behaviorInProgress, FeatureEffect effectToHandle, FeatureEffectTrigger trigger);

    /**
     * Distinguishes usage handlers from effect handlers.
     */
    public static enum HandlerType {
        USAGE, EFFECT
    }
}
