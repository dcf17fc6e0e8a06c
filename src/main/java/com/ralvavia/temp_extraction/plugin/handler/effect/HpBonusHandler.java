/*
 * Grants temporary hit points and fast healing from feature effects under the "Temp HP" and "Fast
 * Healing" modify targets. After dice are rolled, calculate and calculateReapply hand each effect
 * to the base class's delta bookkeeping. apply sums the selectFeatureHit values of every modifier
 * type under each key and writes the totals to the creature template. cancel switches fast healing
 * off when the impacted effects include that target.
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

public class HpBonusHandler extends BasicFeatureEffectHandler {

    private final List<String> compatibleGameSystems = new ArrayList<String>(){{add("ALL");}};
    private final List<String> compatibleFeatureTypes = new ArrayList<String>(){{add("ALL");}};
    private final List<String> compatibleModifyTargets = new ArrayList<String>(){{add("Temp HP");add("Fast Healing");}};

    private DM dm;

    @Override
    public String getKey() {
        return "HP_BONUS_HANDLER";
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
        applyTempHP(impactData, creatureInPlay);
        applyFastHealing(impactData, creatureInPlay);
    }

    private void applyTempHP(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay) {
        if(impactData.getEffectsDeltaFromFeature().containsKey("Temp HP")) {
            int total = 0;
            // Values for all modifier types are added together, so types giving 5 and 3 yield 8
            // temporary hit points. The sum is cast to short, so totals outside the short range
            // wrap.
            for(String modType : impactData.getEffectsDeltaFromFeature().get("Temp HP").keySet()) {
                total+=selectFeatureHit("Temp HP",modType,creatureInPlay,impactData);
            }
            System.out.println("temp hp delta "+total);
            // A zero total grants nothing, yet updatePriorHP still runs whenever the key is
            // present.
            if(total!=0) {
                creatureInPlay.getTemplate().applyNewHPTemp((short) total);
            }
            creatureInPlay.getTemplate().updatePriorHP();
        }
    }

    private void applyFastHealing(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay) {

        if(impactData.getEffectsDeltaFromFeature().containsKey("Fast Healing")) {
            int total = 0;
            for(String modType : impactData.getEffectsDeltaFromFeature().get("Fast Healing").keySet()) {
                total+=selectFeatureHit("Fast Healing",modType,creatureInPlay,impactData);
            }
            // Fast healing ends as exactly the summed total, replacing any earlier value, and a
            // zero sum also clears the regeneration flag.
            if(total!=0) {
                creatureInPlay.getTemplate().setRegenerates(true);
                creatureInPlay.getTemplate().setFastHeal((short) total);
            }else{
                creatureInPlay.getTemplate().setRegenerates(false);
                creatureInPlay.getTemplate().setFastHeal((short) total);
            }
            // Like the temp HP total, this is printed to standard output on every apply where the
            // key is present.
            System.out.println("fastheal delta "+total);
        }

    }

    @Override
    public void cancel(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // Checks the impacted effects rather than the feature delta map, and resets fast healing
        // to 0 instead of to the value held before apply.
        if(impactedEffectsContainsModTarget("Fast Healing", impactData)){
            target.getTemplate().setRegenerates(false);
            target.getTemplate().setFastHeal((short)0);
        }
        if(impactedEffectsContainsModTarget("Temp HP", impactData)){
        }

    }



    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        // This class does not override impactEffectAndModifyDelta, so both calculate paths use the
        // base class version.
        impactEffectAndModifyDelta(impactData, creatureInPlay, currentEffectToHandle, true, currentTrigger);
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        impactEffectAndModifyDelta(impactData, target, currentEffectToHandle, false, currentTrigger);
    }
}
