/*
 * Declares the contract for a pluggable feature handler. A handler names itself by key, receives a
 * DM in init, and lists the game systems and feature types it supports. It processes an
 * in-progress feature behaviour and calculates and applies its effect on a creature in play.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect.api;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;

import java.util.List;

public interface FeatureHandler {

    String ALL = "ALL";

    String getKey();

    void init(DM dm);

    List<String> getCompatibleGameSystems();

    List<String> getCompatibleFeatureTypes();

    void handle(FeatureBehaviorInProgress inProgress);

    void applyEffect(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress);

    void calculateEffectImpact(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress);

}
