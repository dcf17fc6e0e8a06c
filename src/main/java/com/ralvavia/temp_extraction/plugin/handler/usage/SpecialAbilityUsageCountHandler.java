/*
 * Declares a usage-type feature effect handler keyed "SPECIAL_ABILITY_COUNTER" for the "Special
 * Ability" and "Trait" feature types, with game system and modify target lists that each hold
 * "ALL". Its afterApply override is empty, and it does not override beforeCalculation, so that
 * step keeps the inherited behaviour.
 */
package com.ralvavia.temp_extraction.plugin.handler.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;

import java.util.ArrayList;
import java.util.List;

public class SpecialAbilityUsageCountHandler extends BasicFeatureEffectHandler {

   private final List<String> compatibleGameSystems = new ArrayList<String>() {{
        add("ALL");
    }};
    private final List<String> compatibleModifyTargets = new ArrayList<String>() {{
        add("ALL");
    }};
    /**
     * Holds two feature types; the getter returns this same list, so a caller's edits persist
     * across calls.
     */
    private final List<String> compatibleFeatureTypes = new ArrayList<String>() {{
        add("Special Ability");
        add("Trait");
    }};

    @Override
    public FeatureEffectHandler.HandlerType getType() {return FeatureEffectHandler.HandlerType.USAGE;}

    @Override
    public String getKey() {return "SPECIAL_ABILITY_COUNTER";}

    @Override
    public List<String> getCompatibleGameSystems() {return compatibleGameSystems;}

    @Override
    public List<String> getCompatibleFeatureTypes() {return compatibleFeatureTypes;}

    @Override
    public List<String> getCompatibleModifyTargets() {return compatibleModifyTargets;}

    @Override
    public void afterApply(FeatureBehaviorInProgress inProgress) {
    }
}
