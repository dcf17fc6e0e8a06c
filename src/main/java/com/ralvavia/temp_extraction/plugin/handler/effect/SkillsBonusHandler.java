/*
 * Handles skill modifiers from a feature's effects: it rolls their dice before calculation, then
 * records deltas through the inherited delta routine. It accepts any game system and feature type,
 * but only the Skill modify target, and registers as an effect handler. Its apply and after-apply
 * steps are empty, so its work ends once deltas are recorded during calculation.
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

public class SkillsBonusHandler extends BasicFeatureEffectHandler {
    /**
     * The getters return these same instances, so changes a caller makes to them alter the
     * handler's reported compatibility.
     */
    private final List<String> compatibleGameSystems = new ArrayList<String>() {{
        add("ALL");
    }};
    private final List<String> compatibleFeatureTypes = new ArrayList<String>() {{
        add("ALL");
    }};
    private final List<String> compatibleModifyTargets = new ArrayList<String>() {{
        add("Skill");
    }};
    /**
     * Assigned only in init; nothing else in this class sets it.
     */
    private DM dm;

    @Override
    public String getKey() {
        return "SKILLS_HANDLER";
    }

    @Override
    public FeatureEffectHandler.HandlerType getType() {
        return FeatureEffectHandler.HandlerType.EFFECT;
    }

    @Override
    public void init(DM dm) {
        this.dm = dm;
    }

    @Override
    public List<String> getCompatibleGameSystems() {
        return compatibleGameSystems;
    }

    @Override
    public List<String> getCompatibleFeatureTypes() {
        return compatibleFeatureTypes;
    }

    @Override
    public List<String> getCompatibleModifyTargets() {
        return compatibleModifyTargets;
    }

    @Override
    public void beforeCalculation(FeatureBehaviorInProgress inProgress) {
        // Hands the dice rolling for the effects this handler accepts to the inherited routine.
        rollDiceForCompatibleEffects(inProgress);
    }

    @Override
    public void afterApply(FeatureBehaviorInProgress inProgress) {
        // Do nothing
    }

    /**
     * Empty: skill deltas are only recorded during calculation, and nothing is written to the
     * creature here.
     */
    @Override
    public void apply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {
        // Do Nothing
    }

    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // Uses the same inherited delta routine as calculate, but passes true to mark this as a
        // reapply pass.
        impactEffectAndModifyDelta(impactData, creatureInPlay, currentEffectToHandle, true, currentTrigger);
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // Passes false so the inherited routine treats this as a first pass rather than a reapply.
        impactEffectAndModifyDelta(impactData, target, currentEffectToHandle, false, currentTrigger);
    }
}
