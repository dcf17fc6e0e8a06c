/*
 * Adds a status to a creature when a feature effect fires, for any game system, feature type and
 * modify target. The first calculation and a reapplication both run the same check. That check
 * adds the effect's action type as a status on the target's template modifiers. It does so only
 * when the target has no save result recorded for that effect this round and the action type is
 * one of the names known to the status binder reached through app.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;

public class CreatureStatusHandler extends BasicFeatureEffectHandler {

    /**
     * Each of these three lists holds the single entry "ALL". The getters return the list objects
     * themselves, so a caller that changes a returned list changes what this handler reports.
     */
    private final List<String> compatibleGameSystems = new ArrayList<String>(){{add("ALL");}};
    private final List<String> compatibleFeatureTypes = new ArrayList<String>(){{add("ALL");}};
    private final List<String> compatibleModifyTargets = new ArrayList<String>(){{add("ALL");}};

    private DM dm;

    @Override
    public String getKey() {
        return "STATUS_HANDLER";
    }

    @Override
    public HandlerType getType() {
        return HandlerType.EFFECT;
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
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        handleStatus(target, currentEffectToHandle, impactData);
    }

    @Override
    public void calculateReapply(CreaturesFeatureImpactData modifiedImpactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger effectTrigger) {
        handleStatus(creatureInPlay, currentEffectToHandle, modifiedImpactData);
    }


    /**
     * Expects impactData to already hold an entry under the effect's processing id; if the entry
     * is missing, the lookup returns null and the save-result call throws. The action type doubles
     * as the status name, so it must equal a status image name exactly for contains to accept it.
     */
    private void handleStatus(AbstractCreatureInPlay target, FeatureEffect currentEffectToHandle, CreaturesFeatureImpactData impactData) {
        if(!impactData.getEffectsImpacted().get(currentEffectToHandle.getProcessingId()).isCurretRoundSaveResult() && app.accessBinder_Status().getImageNames().contains(currentEffectToHandle.getActionType())) {
            target.getTemplate().getCreatureTemplateModifiers().addStatus(currentEffectToHandle.getActionType());
        }
    }
}
