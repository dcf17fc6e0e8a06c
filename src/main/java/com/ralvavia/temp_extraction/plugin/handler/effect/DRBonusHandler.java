/*
 * Gives creatures damage reduction from feature effects filed under the "DR and" and "DR or"
 * modify targets. beforeCalculation rolls dice for the matching effects. calculate and
 * calculateReapply then turn each effect's value into a signed delta, stored both in the
 * creature's per-round deltas and in the feature's own delta map. apply reads the feature deltas
 * under each key, matches quality names against the known attack qualities and creates or merges
 * the template's DR, while cancel removes the DR outright.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.rest.mapping.mappers.util.CreatureAttackQualityList;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class DRBonusHandler extends BasicFeatureEffectHandler {

    private final List<String> compatibleGameSystems = new ArrayList<String>(){{add("ALL");}};
    private final List<String> compatibleFeatureTypes = new ArrayList<String>(){{add("ALL");}};
    /**
     * These two strings are the same keys that apply and calculateReapply pass to handleApplyDR,
     * so renaming one here must be matched there.
     */
    private final List<String> compatibleModifyTargets = new ArrayList<String>(){{add("DR and");add("DR or");}};

    private DM dm;

    @Override
    public String getKey() {
        return "DR_BONUS_HANDLER";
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
        // The "DR and" pass runs before the "DR or" pass, so when a feature carries both keys the
        // merged DR ends with its and-flag set to false.
        handleApplyDR(impactData,creatureInPlay, "DR and",true);
        handleApplyDR(impactData, creatureInPlay, "DR or", false);
    }

    private void handleApplyDR(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, String key, boolean andOrState) {
        if(impactData.getEffectsDeltaFromFeature().containsKey(key)){
            LinkedHashSet<CreatureAttackQuality> qualitySet = new LinkedHashSet<>();
            int mod = 0;
            // Each quality name is compared case-insensitively against the whole known quality
            // list, and a name with no match adds nothing to the set. Because mod is reassigned on
            // every pass, it ends holding the value selectFeatureHit returns for the last key the
            // map yields.
            for(String quality : impactData.getEffectsDeltaFromFeature().get(key).keySet()) {
                for (int i = 0; i < CreatureAttackQualityList.QUALITIES.length; i++) {
                    if (quality.equalsIgnoreCase(CreatureAttackQualityList.QUALITIES[i].declareName())) {
                        qualitySet.add(CreatureAttackQualityList.QUALITIES[i]);
                    }
                }
                mod = selectFeatureHit(key, quality, creatureInPlay, impactData);
            }
            // With no DR yet, a new one is built from mod, the matched qualities and this call's
            // flag; an empty key map leaves mod at 0 and the set empty.
            if(creatureInPlay.getTemplate().getDR() == null){
                creatureInPlay.getTemplate().setDR(new CreatureDamageReduction(mod, qualitySet, andOrState));
            } else {
                // An existing amount is only ever raised: an existing 5 with mod 10 becomes 10,
                // while mod 3 leaves it at 5. The qualities are added to the existing set rather
                // than replacing it.
                if(creatureInPlay.getTemplate().getDR().getReductionAmount()<mod){
                    creatureInPlay.getTemplate().getDR().setReductionAmount(mod);
                }
                creatureInPlay.getTemplate().getDR().setAndDR(andOrState);
                creatureInPlay.getTemplate().getDR().getReductionQualities().addAll(qualitySet);
            }
        }
    }

    @Override
    public void cancel(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // Sets whatever DR the template holds to null rather than subtracting this feature's
        // share.
        target.getTemplate().setDR(null);
    }

    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // Records the reapply delta first, so the two handleApplyDR passes read the updated
        // feature deltas.
        impactEffectAndModifyDelta(impactData,creatureInPlay,currentEffectToHandle,true, currentTrigger);
        handleApplyDR(impactData,creatureInPlay, "DR and", true);
        handleApplyDR(impactData,creatureInPlay, "DR or", false);
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        impactEffectAndModifyDelta(impactData, target, currentEffectToHandle, false, currentTrigger);
    }

    @Override
    protected void impactEffectAndModifyDelta(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureEffect currentEffectToHandle, Boolean isThisReapplyAction, FeatureEffectTrigger currentTrigger) {
        // A null trigger lets every effect through; otherwise only effects whose own trigger
        // equals the current one are processed.
        if(!currentEffectToHandle.getTrigger().equals(currentTrigger) && currentTrigger !=null){
            return;
        }
        Map<String, Map<String, Integer>> feratureDeltas = impactData.getEffectsDeltaFromFeature();
        Map<String, Map<String, Integer>> deltas = target.getTemplate().getCreatureTemplateModifiers().getEffectsImpactedDeltaPerRound();
        int action = 0;
        // The action comes from the first case that holds. A nonzero HP delta is sign-flipped
        // (hpDelta -4 gives 4), a negated impact gives 0, and otherwise the effect's final action
        // value is used.
        if(impactData.getHpDelta()!=0){
            action = impactData.getHpDelta()*-1;
        }else if(impactData.isNegated()){
            action=0;
        }else{
            action= currentEffectToHandle.getFinalActionValue();
        }
        if (action!=0) {//avoiding empty actions
            // On a reapply pass only effects flagged for reapplication record a delta, while
            // first-time calculations always record one.
            if(!isThisReapplyAction || currentEffectToHandle.isReapply()){
                int curDmg = 0;
                // Healing effects store the absolute value and others store the negation, so an
                // action of 6 becomes 6 when healing and -6 otherwise. The same value goes into
                // both the per-round map and the feature map.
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
