/*
 * Turns a spell's HP-targeting effects into damage or healing on a creature. Before calculation,
 * each compatible effect gets a non-negative action value. That value is either a single roll or a
 * fixed number, or that amount times a count derived from the caster's class levels. The
 * per-effect calculation then records signed deltas, negative for harm and positive for healing,
 * in both the creature's per-round deltas and the feature's deltas. Apply sums the feature's HP
 * deltas for the creature, hurts or heals its template by the net amount, and stores that net on
 * the impact data. Later calculations read that stored net in place of the effect's own value.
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

public class SpellTotalDamageHandler extends BasicFeatureEffectHandler {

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
        // Each call builds a new list, so edits a caller makes to the returned list do not
        // persist.
        return new ArrayList<String>() {{
            add("ALL");
        }};
    }

    @Override
    public List<String> getCompatibleFeatureTypes() {
        return new ArrayList<String>() {{
            add("Spell");
        }};
    }

    @Override
    public List<String> getCompatibleModifyTargets() {
        return new ArrayList<String>() {{
            add("HP");
        }};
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
    public void apply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {
        // Does nothing for a creature with no HP deltas recorded for this feature.
        if (impactData.getEffectsDeltaFromFeature().containsKey("HP")) {
            int total = 0;
            // Each modification type's contribution comes from the inherited selectFeatureHit, and
            // the results are summed into one net change; for example, -10 and +3 give -7.
            for (String modType : impactData.getEffectsDeltaFromFeature().get("HP").keySet()) {
                total += selectFeatureHit("HP", modType, creatureInPlay, impactData);
            }

            // If total is 0 nothing to apply to hp
            if (total < 0) {
                // hurt takes a positive amount, so a net of -7 hurts by 7.
                creatureInPlay.getTemplate().hurt(-total);
            } else if (total > 0) {
                creatureInPlay.getTemplate().heal(total, false);
            }
            System.out.println("delta " + total);
            // Recorded even when the net is 0, and prior HP is refreshed in every case where HP
            // deltas exist.
            impactData.setHpDelta(total);
            creatureInPlay.getTemplate().updatePriorHP();
        }
    }

    @Override
    public void beforeCalculation(FeatureBehaviorInProgress inProgress) {
        List<FeatureEffect> hpEffects = selectEffectsCompatibleWithHandler(inProgress);

        for (FeatureEffect featureEffect : hpEffects) {
            // The stored value is never negative; whether it harms or heals is decided later from
            // the effect's healing flag.
            featureEffect.setCalculatedActionValue(resolveEffectDelta(featureEffect, inProgress));
        }
    }

    private int resolveEffectDelta(FeatureEffect modifier, FeatureBehaviorInProgress inProgress) {
        int delta = 0;
        int temp;
        if (inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().isUseMult()) {
            temp = resolveMultipliedDelta(modifier, inProgress);
        } else {
            temp = resolveSimpleDelta(modifier);
        }
        // Drops the sign, including that of a negative integer action value, so both paths yield a
        // magnitude.
        temp = Math.abs(temp);
        delta += temp;
        return delta;
    }

    private int resolveSimpleDelta(FeatureEffect modifier) {
        int temp = 0;
        if (modifier.isActionValueDice()) {
            temp += modifier.getActionValueDice().simpleRoll();
        } else {
            temp += modifier.getActionValueInteger();
        }
        return temp;
    }

    // Scales the action value by the caster's level divided by the per-level multiplier
    public int resolveMultipliedDelta(FeatureEffect modifier, FeatureBehaviorInProgress inProgress) {
        // Acts as a divisor on the class level, so a larger multiplier means fewer increments per
        // level.
        double multiplier = inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().getPerLevelMultiplier();
        String className = inProgress.getBehavior().getFeatureUsage().getSpellDataHolder().getSpelcastingMultClassName();

        int classLevel = 0;

        // Any casing of "all" sums the levels of every class the acting creature has; any other
        // name reads only that class's level.
        if (!className.toLowerCase().equals("all")) {
            try {
                // The acting creature is looked up through dm by the actor's UIN. A missing class
                // leaves the level at 0, which makes the count 0 and the result 0.
                classLevel = dm.accessCreature(inProgress.getActorUIN()).getTemplate().getClasses().accessClass(className).getLevel();
            } catch (ObjectNotFoundException e) {
                // Class not found: level stays 0
            }
        } else {
            List<GenericCreatureClass> classes = dm.accessCreature(inProgress.getActorUIN()).getTemplate().getClasses().accessClasses();
            for (GenericCreatureClass clas : classes) {
                classLevel += clas.getLevel();
            }
        }

        // Subtracting 0.5 before Math.round floors non-negative quotients. Level 7 with multiplier
        // 2 gives 3.0, so 3. Level 6 gives 2.5, which rounds up to 3. Level 1 gives 0, so nothing.
        // A zero multiplier with a positive level gives infinity, and toIntExact throws.
        int calculatedDiceRollCount = Math.toIntExact(Math.round((classLevel / multiplier) - 0.5)); // Round down to a whole number

        int tempDmg = 0;

        if (modifier.isActionValueDice()) {
            Dice dice = modifier.getActionValueDice();
            // The dice are rolled once and the result is multiplied, not rolled once per count: a
            // roll of 4 with a count of 3 returns 12.
            tempDmg = dice.simpleRoll();
            System.out.println("Dice roll for " + modifier.getFullDescritpion() + " action value - " + tempDmg);
        } else {
            // Handle Integers being asked for spells
            tempDmg += modifier.getActionValueInteger();
        }

        return tempDmg * calculatedDiceRollCount;
    }

    @Override
    protected void impactEffectAndModifyDelta(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay
            target, FeatureEffect currentEffectToHandle, Boolean isThisReapplyAction, FeatureEffectTrigger
                                                      currentTrigger) {

        // A null current trigger lets the effect through whatever its own trigger is.
        if (currentEffectToHandle.getTrigger().equals(currentTrigger) || currentTrigger == null) {
            // Deltas collected for the whole feature
            Map<String, Map<String, Integer>> feratureDeltas = impactData.getEffectsDeltaFromFeature();
            // Per-round deltas kept on the creature
            Map<String, Map<String, Integer>> deltas = target.getTemplate().getCreatureTemplateModifiers().getEffectsImpactedDeltaPerRound();
            int action = 0;
            // If I have a chain of delta's, overwrite our HP delta
            if (impactData.getHpDelta() != 0) {
                // A non-zero net HP change on the impact data, such as the one apply stores, takes
                // priority over the effect's value. Only its magnitude matters below, so -8
                // becomes an 8-point action.
                action = impactData.getHpDelta() * -1;
                // if the effect was already negated
            } else if (impactData.isNegated()) {
                action = 0;
            } else {
                action = currentEffectToHandle.getFinalActionValue();
            }

            // If current action value is zero do nothing
            if (action != 0 && (!isThisReapplyAction || currentEffectToHandle.isReapply())) {
                int curDmg = 0;
                // The sign comes only from the healing flag: with an action of 8, a non-healing
                // effect records -8 and a healing one +8.
                if (currentEffectToHandle.isHealing()) {
                    curDmg = Math.abs(action);
                } else {
                    curDmg = -Math.abs(action);
                }

                // The same signed amount goes into the creature's per-round deltas and into the
                // feature-wide map whose HP modification types apply later sums.
                processDelta(currentEffectToHandle, deltas, curDmg);
                processDelta(currentEffectToHandle, feratureDeltas, curDmg);
            }
        }
    }

}
