/*
 * Handles feature effects whose modify target is "AC". Before calculation it rolls dice for the
 * compatible effects. For each effect it hands the delta bookkeeping to the inherited
 * impactEffectAndModifyDelta: calculateReapply passes true as the reapply flag and calculate
 * passes false. apply and afterApply are empty overrides, so at apply time this handler changes
 * nothing and armor class changes come only from the deltas recorded during calculation.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;

public class ArmorClassHandler extends BasicFeatureEffectHandler {
    private final List<String> compatibleGameSystems = new ArrayList<String>() {{
        add("ALL");
    }};
    private final List<String> compatibleFeatureTypes = new ArrayList<String>() {{
        add("ALL");
    }};
    private final List<String> compatibleModifyTargets = new ArrayList<String>() {{
        add("AC");
    }};

    private DM dm;

    @Override
    public String getKey() {
        return "ARMOR_HANDLER";
    }

    @Override
    public FeatureEffectHandler.HandlerType getType() {
        return FeatureEffectHandler.HandlerType.EFFECT;
    }

    /**
     * Keeps the DM given at initialisation in the field above.
     */
    @Override
    public void init(DM dm) {
        this.dm = dm;
    }

    @Override
    public List<String> getCompatibleGameSystems() {
        return this.compatibleGameSystems;
    }

    @Override
    public List<String> getCompatibleFeatureTypes() {
        return this.compatibleFeatureTypes;
    }

    @Override
    public List<String> getCompatibleModifyTargets() {
        return this.compatibleModifyTargets;
    }

    @Override
    public void beforeCalculation(FeatureBehaviorInProgress inProgress) {
        // Dice are rolled here, on the whole in-progress feature, before the per-target calculate
        // calls run.
        rollDiceForCompatibleEffects(inProgress);
    }

    @Override
    public void afterApply(FeatureBehaviorInProgress inProgress) {
    }

    /**
     * Left empty on purpose: the work happens in the calculate methods below.
     */
    @Override
    public void apply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {

    }

    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // true marks a reapply pass, for example when the effect fires again on a later trigger.
        impactEffectAndModifyDelta(impactData, creatureInPlay, currentEffectToHandle, true, currentTrigger);
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // false marks the first application to this target.
        impactEffectAndModifyDelta(impactData, target, currentEffectToHandle, false, currentTrigger);
    }
}
