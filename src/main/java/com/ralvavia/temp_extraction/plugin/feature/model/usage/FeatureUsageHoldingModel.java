/*
 * Serializable holder that pairs a name, a list of effect score modifiers and a FeatureUsage. It
 * is filled either by the three-argument constructor or by the empty constructor followed by the
 * setters.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.calsatro.d20.common.game.effect.EffectScoreModifier;

import java.io.Serializable;
import java.util.List;

public class FeatureUsageHoldingModel implements Serializable
{
    private String name;
    private List<EffectScoreModifier> effects;
    private FeatureUsage usage;

    public FeatureUsageHoldingModel() {
    }

    /**
     * Takes a raw List, so element types go unchecked here. A wrong element type fails only later,
     * when an element is read as an EffectScoreModifier.
     */
    public FeatureUsageHoldingModel(String name, List effects, FeatureUsage usage) {
        this.name = name;
        this.effects = effects;
        this.usage = usage;
    }

    public FeatureUsage getUsage() {
        return usage;
    }

    public void setUsage(FeatureUsage usage) {
        this.usage = usage;
    }

    public List<EffectScoreModifier> getEffects() {
        // Returns the stored list itself, so callers' changes to it show in this model.
        return effects;
    }

    public void setEffects(List<EffectScoreModifier> effects) {
        this.effects = effects;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
