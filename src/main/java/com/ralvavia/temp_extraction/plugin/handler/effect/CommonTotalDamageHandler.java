/*
 * Handles HP effects for the listed feature types in three stages. beforeCalculation stores each
 * compatible effect's rolled or fixed value as an absolute calculated value. The overridden
 * impactEffectAndModifyDelta turns an effect's final value into a signed delta, positive for
 * healing and negative for damage, and records it in both the creature's per-round deltas and the
 * impact's feature deltas. apply sums the HP feature deltas, hurts or heals the template, and
 * stores the total as the impact's HP delta. Final values are set elsewhere, for example by the
 * resistance handler's calculateTotalDelta.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.BasicFeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.lorbenix.common.exception.ObjectNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonTotalDamageHandler extends BasicFeatureEffectHandler {

    @Override
    public void beforeCalculation(FeatureBehaviorInProgress inProgress) {
        List<FeatureEffect> hpEffects = this.selectEffectsCompatibleWithHandler(inProgress);

        for (FeatureEffect featureEffect : hpEffects) {
            // Stored as an absolute value, so the sign is decided later only by isHealing.
            featureEffect.setCalculatedActionValue(resolveEffectDelta(featureEffect));
        }
    }

    @Override
    public void apply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {
        System.out.println("commontotaldamage->apply");

        if (impactData.getEffectsDeltaFromFeature().containsKey("HP")) {
            int total = 0;
            // Sums, for each modifier type recorded under "HP", what the inherited
            // selectFeatureHit returns.
            for (String modType : impactData.getEffectsDeltaFromFeature().get("HP").keySet()) {
                total += selectFeatureHit("HP", modType, creatureInPlay, impactData);
            }

            // A negative total is net damage and hurt takes a positive amount, so -8 becomes
            // hurt(8). A zero total changes nothing.
            if (total < 0) {
                creatureInPlay.getTemplate().hurt(-total);
            } else if (total > 0) {
                creatureInPlay.getTemplate().heal(total, false);
            }

            // A nonzero stored total later overrides the effect's final value in
            // impactEffectAndModifyDelta: -8 there becomes an action of 8.
            impactData.setHpDelta(total);
            creatureInPlay.getTemplate().updatePriorHP();
        }
    }

    @Override
    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        impactEffectAndModifyDelta(impactData, creatureInPlay, currentEffectToHandle, true, currentTrigger);
    }

    @Override
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureBehaviorInProgress inProgress, FeatureEffect currentEffectToHandle, FeatureEffectTrigger currentTrigger) {
        impactEffectAndModifyDelta(impactData, target, currentEffectToHandle, false, currentTrigger);
    }


    @Override
    public String getKey() {
        return "DAMAGE_HANDLER";
    }

    @Override
    public FeatureEffectHandler.HandlerType getType() {
        return FeatureEffectHandler.HandlerType.EFFECT;
    }

    @Override
    public List<String> getCompatibleGameSystems() {
        // A new list is built on each call, so changes a caller makes to it do not reach the
        // handler.
        return new ArrayList<String>() {{
            add("ALL");
        }};
    }

    @Override
    public List<String> getCompatibleFeatureTypes() {
        return new ArrayList<String>() {{
            add("Feature");
            add("Special Ability");
            add("Item");
            add("Skill");
            add("Trait");
        }};
    }

    @Override
    public List<String> getCompatibleModifyTargets() {
        return new ArrayList<String>() {{
            add("HP");
        }};
    }

    /**
     * Rolls the dice once, or takes the fixed integer, and returns its absolute value, so a fixed
     * -6 gives 6.
     */
    private int resolveEffectDelta(FeatureEffect modifier) {
        int delta = 0;

        int temp = 0;
        if (modifier.isActionValueDice()) {
            temp += modifier.getActionValueDice().simpleRoll();
        } else {
            temp += modifier.getActionValueInteger();
        }
        temp = Math.abs(temp);
        delta += temp;

        return delta;
    }

    /**
     * Multiplies a single roll by the number of whole per-level multiples of the actor's class
     * level. With "all", the levels of every class are summed. If the actor lacks the named class,
     * the lookup exception is swallowed, the level stays 0 and the result is 0.
     */
    public int resolveMultipliedDelta(FeatureEffect modifier, FeatureBehaviorInProgress inProgress) {
        double multiplier = inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().getPerLevelMultiplier();
        String className = inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().getSpelcastingMultClassName();
        int classLevel = 0;
        if (!className.toLowerCase().equals("all")) {
            try {
                classLevel = dm.accessCreature(inProgress.getActorUIN()).getTemplate().getClasses().accessClass(className).getLevel();
            } catch (ObjectNotFoundException e) {
            }
        } else {
            List<GenericCreatureClass> classes = dm.accessCreature(inProgress.getActorUIN()).getTemplate().getClasses().accessClasses();
            for (GenericCreatureClass clas : classes) {
                classLevel += clas.getLevel();
            }
        }
        // Whole multiples of the per-level multiplier, rounded down
        int calculatedDiceRollCount = Math.toIntExact(Math.round(((classLevel / multiplier) - 0.5)));
        int tempDmg = 0;
        if (modifier.isActionValueDice()) {
            Dice dice = modifier.getActionValueDice();
            tempDmg = dice.simpleRoll();
        } else {
            tempDmg += modifier.getActionValueInteger();
        }

        // A single roll is multiplied rather than several rolls summed: a roll of 4 with a count
        // of 3 gives 12.
        return tempDmg * calculatedDiceRollCount;
    }


    @Override
    protected void impactEffectAndModifyDelta(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay target, FeatureEffect currentEffectToHandle, Boolean isThisReapplyAction, FeatureEffectTrigger currentTrigger) {
        // Runs when the effect's trigger matches the current one, or when no trigger is given.
        if (currentEffectToHandle.getTrigger().equals(currentTrigger) || currentTrigger == null) {
            System.out.println("CommonTotalDamage->impactEffectAndModifyDelta");
            Map<String, Map<String, Integer>> featureDeltas = impactData.getEffectsDeltaFromFeature();
            Map<String, Map<String, Integer>> deltas = target.getTemplate().getCreatureTemplateModifiers().getEffectsImpactedDeltaPerRound();
            int action = 0;
            // Priority order: a recorded HP total wins, then a negated impact contributes nothing,
            // and only then is the effect's own final value used.
            if (impactData.getHpDelta() != 0) {
                action = impactData.getHpDelta() * -1;
            } else if (impactData.isNegated()) {
                action = 0;
            } else {
                action = currentEffectToHandle.getFinalActionValue();
            }
            if (action != 0) {
                // A first application always records the delta; a reapply records it only for
                // effects flagged as reapplying.
                if (!isThisReapplyAction || currentEffectToHandle.isReapply()) {
                    int curDmg = 0;
                    // The sign comes only from isHealing: an action of 7 on a non-healing effect
                    // records -7.
                    if (currentEffectToHandle.isHealing()) {
                        curDmg = Math.abs(action);
                    } else {
                        curDmg = -Math.abs(action);
                    }
                    // The same delta goes into the creature's per-round map and into the impact's
                    // feature map that apply later sums.
                    processDelta(currentEffectToHandle, deltas, curDmg);
                    processDelta(currentEffectToHandle, featureDeltas, curDmg);
                }
            }
        }
    }
}
