/*
 * Applies elemental resistance, immunity and vulnerability from feature effects under the
 * "Resistance", "Immunity" and "Vulnerability" modify targets. Dice are rolled before calculation.
 * calculate or calculateReapply then store each effect's signed value in the creature's per-round
 * deltas and in the feature's delta map. apply walks every element name the creature's ER knows
 * and sets the matching flags and amounts from the feature deltas, and cancel walks the same names
 * and resets exactly those entries.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ERBonusHandler extends BasicFeatureEffectHandler {

    private final List<String> compatibleGameSystems = new ArrayList<String>(){{add("ALL");}};
    private final List<String> compatibleFeatureTypes = new ArrayList<String>(){{add("ALL");}};
    /**
     * These three entries are the top-level keys that applyER and cancelER read from the feature
     * delta map.
     */
    private final List<String> compatibleModifyTargets = new ArrayList<String>(){{add("Resistance");add("Immunity");add("Vulnerability");}};

    private DM dm;

    @Override
    public String getKey() {
        return "ER_BONUS_HANDLER";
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
    public void beforeCalculation(FeatureBehaviorInProgress inProgress) {
        rollDiceForCompatibleEffects(inProgress);
    }

    @Override
    public void afterApply(FeatureBehaviorInProgress inProgress) {

    }

    @Override
    public void apply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {
        applyER(impactData, creatureInPlay);
    }

    private void applyER(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay) {
        // Only names in CreatureElementalResistance.NAMES are considered, so a delta keyed by any
        // other element name is ignored by both apply and cancel.
        for(String resistanceName : CreatureElementalResistance.NAMES) {
            // Immunity and vulnerability are presence flags: the number stored under the element
            // name is never read, only whether the key exists.
            if(impactData.getEffectsDeltaFromFeature().containsKey("Immunity") && impactData.getEffectsDeltaFromFeature().get("Immunity").containsKey(resistanceName)){
                creatureInPlay.getTemplate().getER().accessResistance(resistanceName).setImmunity(true);
            }
            // Like immunity and vulnerability, only elements with their own "Resistance" entry
            // are overwritten with selectFeatureHit's result.
            if(impactData.getEffectsDeltaFromFeature().containsKey("Resistance") && impactData.getEffectsDeltaFromFeature().get("Resistance").containsKey(resistanceName)){
                int mod = selectFeatureHit("Resistance", resistanceName, creatureInPlay, impactData);
                // The resistance is set rather than added to or compared with the current value. A
                // later apply for the same element therefore replaces the earlier amount.
                creatureInPlay.getTemplate().getER().accessResistance(resistanceName).setResistance(mod);
            }
            if(impactData.getEffectsDeltaFromFeature().containsKey("Vulnerability") && impactData.getEffectsDeltaFromFeature().get("Vulnerability").containsKey(resistanceName)){
                creatureInPlay.getTemplate().getER().accessResistance(resistanceName).setVulnerability(true);
            }
        }
    }

    @Override
    public void cancel(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // cancel undoes only what the feature's delta map still names, so it must run while that
        // map holds the keys that apply used.
        cancelER(impactData, target);
    }

    private void cancelER(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target) {
        for(String resistanceName : CreatureElementalResistance.NAMES) {
            if(impactData.getEffectsDeltaFromFeature().containsKey("Immunity") && impactData.getEffectsDeltaFromFeature().get("Immunity").containsKey(resistanceName)){
                // Immunity and vulnerability are switched off and resistance is set to 0 rather
                // than restored, so a value the element had before apply is not brought back.
                target.getTemplate().getER().accessResistance(resistanceName).setImmunity(false);
            }
            if(impactData.getEffectsDeltaFromFeature().containsKey("Resistance") && impactData.getEffectsDeltaFromFeature().get("Resistance").containsKey(resistanceName)){
                target.getTemplate().getER().accessResistance(resistanceName).setResistance(0);
            }
            if(impactData.getEffectsDeltaFromFeature().containsKey("Vulnerability") && impactData.getEffectsDeltaFromFeature().get("Vulnerability").containsKey(resistanceName)){
                target.getTemplate().getER().accessResistance(resistanceName).setVulnerability(false);
            }
        }
    }

    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // Only updates the deltas; the new values reach the creature the next time apply reads the
        // feature map.
        impactEffectAndModifyDelta(impactData,creatureInPlay,currentEffectToHandle,true, currentTrigger);
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        impactEffectAndModifyDelta(impactData, target, currentEffectToHandle, false, currentTrigger);
    }

    @Override
    protected void impactEffectAndModifyDelta(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureEffect currentEffectToHandle, Boolean isThisReapplyAction, FeatureEffectTrigger currentTrigger) {
        // Skips effects whose trigger differs from currentTrigger, unless currentTrigger is null,
        // in which case every effect is processed.
        if(!currentEffectToHandle.getTrigger().equals(currentTrigger) && currentTrigger !=null){
            return;
        }
        Map<String, Map<String, Integer>> feratureDeltas = impactData.getEffectsDeltaFromFeature();
        Map<String, Map<String, Integer>> deltas = target.getTemplate().getCreatureTemplateModifiers().getEffectsImpactedDeltaPerRound();
        int action = 0;
        // A nonzero HP delta takes precedence and is negated (3 becomes -3), a negated impact
        // yields 0, and only then is the effect's final action value used.
        if(impactData.getHpDelta()!=0){
            action = impactData.getHpDelta()*-1;
        }else if(impactData.isNegated()){
            action=0;
        }else{
            action= currentEffectToHandle.getFinalActionValue();
        }
        // A zero action records nothing, so a negated impact never reaches processDelta.
        if (action!=0) {//avoiding empty actions
            // Reapply passes record a delta only for effects marked isReapply.
            if(!isThisReapplyAction || currentEffectToHandle.isReapply()){
                int curDmg = 0;
                // Example: an action of -5 stores 5 on a healing effect through Math.abs, and also
                // 5 on any other effect as -(-5); an action of 5 gives 5 and -5 respectively. Both
                // maps receive the same value.
                if(currentEffectToHandle.isHealing()){
                    curDmg= Math.abs(action);
                }else{
                    curDmg = -(action);
                }
                processDelta(currentEffectToHandle, deltas, curDmg);
                //save a delta for this particular feature
                processDelta(currentEffectToHandle, feratureDeltas, curDmg);
            }
        }
    }
}
