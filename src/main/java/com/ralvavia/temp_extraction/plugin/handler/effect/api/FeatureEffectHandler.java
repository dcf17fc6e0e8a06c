package com.ralvavia.temp_extraction.plugin.handler.effect.api;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.AbstractApp;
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

    /**
     * Called once with the running app (DM or PC) before the handler is used.
     */
    void init(AbstractApp app);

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
     * Drops results of an earlier calculation before the feature is calculated again.
     */
    void clearCalculations(FeatureBehaviorInProgress inProgress);

    void beforeFeatureCalculation(FeatureBehaviorInProgress inProgress);

    void beforeEffectCalculation(FeatureEffectInProgress effectInProgress);

    void afterApplyFeature(FeatureBehaviorInProgress inProgress);

    void afterApplyEffect(FeatureEffectInProgress effectInProgress);

    void afterApplyTarget(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay, CreaturesFeatureImpactData impactData);

    /**
     * Runs once after the feature's first apply (e.g. to pay its cost).
     */
    void afterFirstExecution(FeatureBehaviorInProgress inProgress);

    /**
     * True when the effect's modify target (and group, if the handler lists groups) is one
     * this handler works on.
     */
    boolean isEffectsCompatibleWithHandler(FeatureEffect effect);

    /**
     * Distinguishes usage handlers from effect handlers.
     */
    public static enum HandlerType {
        USAGE, EFFECT
    }
}
