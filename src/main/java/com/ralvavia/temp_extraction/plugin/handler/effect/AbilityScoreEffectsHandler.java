/*
 * Handles feature effects that change ability scores. Before calculation it rolls dice for the
 * effects it accepts. For each effect it then records the delta through the inherited
 * impactEffectAndModifyDelta and asks the rules engine, by reflective name, to recompute the
 * creature template's ability scores. The modify targets it accepts are the ability names the
 * rules engine reports when the handler is built. Its game systems and feature types are both the
 * single entry "ALL".
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AbilityScoreEffectsHandler extends BasicFeatureEffectHandler {
    private final List<String> compatibleGameSystems = new ArrayList<String>() {{
        add("ALL");
    }};
    private final List<String> compatibleFeatureTypes = new ArrayList<String>() {{
        add("ALL");
    }};
    private final List<String> compatibleModifyTargets;


    public AbilityScoreEffectsHandler() {
        // Starts empty so that if the rules lookup throws, construction still succeeds and the
        // handler accepts no modify targets.
        String[] target = new String[]{};
        try {
            // The cast assumes the field holds a String array; any other type throws
            // ClassCastException, which the catch below prints, leaving the empty default.
            target = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Arrays.asList returns a fixed-size list backed by the array, so add or remove on the
        // returned targets throws.
        compatibleModifyTargets = Arrays.asList(target);
    }


    @Override
    public void beforeCalculation(FeatureBehaviorInProgress inProgress) {
        rollDiceForCompatibleEffects(inProgress);
    }

    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // Passing true marks a reapply pass; calculate passes false for the first application.
        impactEffectAndModifyDelta(impactData, creatureInPlay, currentEffectToHandle, true, currentTrigger);
        try {
            // The recomputation runs only after the delta is recorded. Failures are just printed,
            // so the recorded delta stays in place even if the recomputation fails.
            Rules.getInstance().invokeMethod("Rules.CreatureClass.calculateAbilityScores", new Object[]{creatureInPlay.getTemplate()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        impactEffectAndModifyDelta(impactData, target, currentEffectToHandle, false, currentTrigger);
        try {
            Rules.getInstance().invokeMethod("Rules.CreatureClass.calculateAbilityScores", new Object[]{target.getTemplate()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getKey() {
        return "ABILITY_SCORE";
    }

    @Override
    public FeatureEffectHandler.HandlerType getType() {
        return FeatureEffectHandler.HandlerType.EFFECT;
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
}
