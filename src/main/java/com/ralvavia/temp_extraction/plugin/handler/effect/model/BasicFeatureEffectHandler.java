/*
 * Base class for effect handlers. It keeps the running app and the compatibility lists that
 * subclasses fill, and decides whether an effect fits the handler by its modify target and group.
 * The feature-level launcher hooks forward to beforeCalculation and afterApply, and every other
 * hook does nothing by default. The shared helpers follow one path: an effect's final action value
 * becomes a signed amount (healing positive, otherwise negated); handleReapply records it in the
 * effect's history in CreaturesFeatureImpactData; processDelta then merges it into two maps keyed
 * by modify target and then modify type, the creature's per-round map first and then the feature's
 * own.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect.model;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureHandler;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BasicFeatureEffectHandler implements FeatureEffectHandler, FeatureHandler {
    /**
     * Static, so it is shared by every subclass and reassigned on each init.
     */
    protected static Logger lg = Logger.getLogger(BasicFeatureEffectHandler.class);

    /**
     * Set only through init(DM), so it stays null when the handler is initialised with an app that
     * is not a DM.
     */
    protected DM dm;
    protected AbstractApp app;

    // filled by subclasses in init; the getters return these unless overridden
    protected String key;
    /**
     * EFFECT unless a subclass assigns USAGE.
     */
    protected FeatureEffectHandler.HandlerType handlerType = FeatureEffectHandler.HandlerType.EFFECT;
    /**
     * The lists are final, so subclasses add to them. The getters hand out these same list
     * objects, so anything a caller does to a returned list changes the handler.
     */
    protected final List<String> compatibleGameSystems = new ArrayList<>();
    protected final List<String> compatibleFeatureTypes = new ArrayList<>();
    protected final List<String> compatibleModifyTargets = new ArrayList<>();
    /**
     * An empty list lets effects of any modify group pass isEffectsCompatibleWithHandler.
     */
    protected final List<String> compatibleModifyGroups = new ArrayList<>();

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public FeatureEffectHandler.HandlerType getType() {
        return handlerType;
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

    /**
     * Modify groups worked on; empty means any group.
     */
    public List<String> getCompatibleModifyGroups() {
        return compatibleModifyGroups;
    }

    /**
     * Target must be listed (or ALL); groups are checked only when the handler lists some.
     * NONE or an empty target list matches nothing.
     */
    @Override
    public boolean isEffectsCompatibleWithHandler(FeatureEffect effect) {
        // A null effect fails. The target must match an entry exactly, or an entry must be ALL,
        // which is compared without case. For example, targets ["HP"] accept an effect with target
        // "HP" and reject one with "hp".
        if (effect == null || !listed(getCompatibleModifyTargets(), effect.getModifyTarget()))
            return false;
        List<String> groups = getCompatibleModifyGroups();
        // With groups {"A"}, an effect in group "B" fails even when its target matches.
        return groups == null || groups.isEmpty() || listed(groups, effect.getModifyGroup());
    }

    /**
     * An ALL entry matches any value, null included. Null entries are skipped, and a null list
     * matches nothing.
     */
    private static boolean listed(List<String> list, String value) {
        if (list == null)
            return false;
        for (String entry : list) {
            if (FeatureEffectHandler.ALL.equalsIgnoreCase(entry))
                return true;
            if (entry != null && entry.equals(value))
                return true;
        }
        return false;
    }

    /**
     * Keeps the app; on the DM also runs init(DM), which older handlers override.
     */
    @Override
    public void init(AbstractApp app) {
        // app is stored first. For a DM, init(DM) then sets both dm and app to the same object.
        this.app = app;
        if (app instanceof DM)
            init((DM) app);
    }

    // lifecycle hooks of the effect launcher; the feature-level ones call the older hooks
    @Override
    public void clearCalculations(FeatureBehaviorInProgress inProgress) {
    }

    @Override
    public void beforeFeatureCalculation(FeatureBehaviorInProgress inProgress) {
        // A subclass that overrides beforeFeatureCalculation without calling super stops
        // beforeCalculation from running.
        beforeCalculation(inProgress);
    }

    @Override
    public void beforeEffectCalculation(FeatureEffectInProgress effectInProgress) {
    }

    @Override
    public void afterApplyFeature(FeatureBehaviorInProgress inProgress) {
        // In the same way, overriding afterApplyFeature without super skips afterApply.
        afterApply(inProgress);
    }

    @Override
    public void afterApplyEffect(FeatureEffectInProgress effectInProgress) {
    }

    @Override
    public void afterApplyTarget(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay, CreaturesFeatureImpactData impactData) {
    }

    @Override
    public void afterFirstExecution(FeatureBehaviorInProgress inProgress) {
    }

    // older whole-feature handler calls; nothing by default
    @Override
    public void handle(FeatureBehaviorInProgress inProgress) {
    }

    @Override
    public void applyEffect(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {
    }

    @Override
    public void calculateEffectImpact(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {
    }

    //executes before calculation for every behavior
    //can be used as a "pre hook" for cases when handler needs to share the data between its instances
    @Override
    public void beforeCalculation(FeatureBehaviorInProgress behaviorInProgress) {
    }

    //executes after every behaviors apply for every effect an handler is compatible with
    //can be used as a "post hook", for example, to remove a modifier from the sheet
    @Override
    public void afterApply(FeatureBehaviorInProgress behaviorInProgress) {
    }

    @Override
    public void cancel(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress behaviorInProgress, FeatureEffect effectToHandle, FeatureEffectTrigger trigger) {
    }

    @Override
    public void apply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress featureBehaviorInProgress) {
    }

    // by default does nothing
    public void calculate(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress featureBehaviorInProgress, FeatureEffect effectToHandle, FeatureEffectTrigger trigger) {
    }

    public void calculateReapply(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress behaviorInProgress, FeatureEffect effectToHandle, FeatureEffectTrigger trigger) {
    }

    @Override
    public void init(DM dm) {
        this.dm = dm;
        // app is set here too, so a handler initialised directly through init(DM) also has app.
        this.app = dm;
    }

    /**
     * Every effect in source needs a non-null modify type and target, because equals is called on
     * them. Source order is kept.
     */
    protected List<FeatureEffect> selectEffectsByModTypeAndTarget(List<FeatureEffect> source, String target, String modType) {
        List<FeatureEffect> result = new ArrayList<FeatureEffect>();
        for (FeatureEffect effect : source)
            if (effect.getModifyType().equals(modType) && effect.getModifyTarget().equals(target)) result.add(effect);

        return result;
    }

    protected List<FeatureEffect> selectEffectsWithModifyTarget(List<FeatureEffect> source, String target) {
        List<FeatureEffect> result = new ArrayList<FeatureEffect>();
        for (FeatureEffect effect : source)
            if (effect.getModifyTarget().equals(target)) result.add(effect);
        return result;
    }


    /**
     * Targets are read in list order. Groups are not checked here, unlike in
     * isEffectsCompatibleWithHandler. An ALL entry at once returns the behavior's own effect list
     * and drops what earlier targets gathered. A target listed twice adds its effects twice.
     */
    protected List<FeatureEffect> selectEffectsCompatibleWithHandler(FeatureBehaviorInProgress behaviorInProgress) {
        List<FeatureEffect> hpEffects = new ArrayList<FeatureEffect>();
        for (String modTarget : this.getCompatibleModifyTargets())
            if (!modTarget.equalsIgnoreCase(FeatureEffectHandler.ALL)) {
                hpEffects.addAll(selectEffectsWithModifyTarget(behaviorInProgress.getBehavior().getFeatureEffects(), modTarget));
            } else return behaviorInProgress.getBehavior().getFeatureEffects();
        return hpEffects;
    }

    /**
     * By default this changes nothing and returns false. processDelta ignores the result.
     */
    protected boolean handleUnique(Map<String, Map<String, Integer>> deltas, FeatureEffect reference) {
        return false;
    }

    protected void impactEffectAndModifyDelta(CreaturesFeatureImpactData impactData, AbstractCreatureInPlay creatureInPlay, FeatureEffect effectToHandle, Boolean reapply, FeatureEffectTrigger trigger) {
        Map<String, Map<String, Integer>> creatureDeltas = creatureInPlay.getTemplate().getCreatureTemplateModifiers().getEffectsImpactedDeltaPerRound();
        Map<String, Map<String, Integer>> feratureDeltas = impactData.getEffectsDeltaFromFeature();

        // Nothing is recorded when this round's save result for the effect is true, or when
        // reapplying an effect not marked for reapply. The effect's processing id must already
        // have an entry in effectsImpacted.
        if (impactData.getEffectsImpacted().get(effectToHandle.getProcessingId()).isCurretRoundSaveResult() || (reapply && !effectToHandle.isReapply())) return;
        int curDmg = 0;
        int action = 0;
        // A null final action value counts as 0.
        if (null != effectToHandle.getFinalActionValue()) action = effectToHandle.getFinalActionValue();
        // Healing 5 gives +5, and so does healing -5. Damage 5 gives -5, and damage -3 gives +3.
        if (effectToHandle.isHealing()) {
            curDmg = Math.abs(action);
        } else curDmg = -action;

        // On a reapply this may become the running total across applies. That same total goes into
        // both maps.
        curDmg = handleReapply(impactData, effectToHandle, reapply, trigger, curDmg);
        processDelta(effectToHandle, creatureDeltas, curDmg);
        processDelta(effectToHandle, feratureDeltas, curDmg);
    }

    /**
     * Returns the amount to merge. On a first apply, or when reapplyMult is 0, history[1] is
     * overwritten, reapplyMult becomes 1, and curDmg is returned unchanged.
     */
    protected int handleReapply(CreaturesFeatureImpactData impactData, FeatureEffect effectToHandle, Boolean reapply, FeatureEffectTrigger trigger, int curDmg) {
        int reapplyTime = impactData.getEffectsImpacted().get(effectToHandle.getProcessingId()).getReapplyMult();
        if (reapply && reapplyTime >= 1) {
            int historySum = 0;
            // History keys 1 through reapplyMult must all be present, since each value is unboxed.
            for (int i = 1; i <= reapplyTime; i++)
                historySum += impactData.getEffectsImpacted().get(effectToHandle.getProcessingId()).getImpactHistory().get(i);
            // With a matching trigger, history {1:-5, 2:-4}, reapplyMult 2 and curDmg -6, this
            // stores history[3] = -6, returns -15 and sets reapplyMult to 3.
            if (effectToHandle.getTrigger().equals(trigger)) {
                reapplyTime++;
                System.out.println("reapply  " + effectToHandle.getFullDescritpion() + " reapply number: " + reapplyTime + " final action: " + curDmg);
                System.out.println("sum of previous impacts:" + historySum);
                impactData.getEffectsImpacted().get(effectToHandle.getProcessingId()).getImpactHistory().put(reapplyTime, curDmg);
                curDmg += historySum;
                System.out.println("total impact in this round:" + curDmg);
                impactData.getEffectsImpacted().get(effectToHandle.getProcessingId()).setReapplyMult(reapplyTime);
            } else {
                System.out.println("reapply aborted for  " + effectToHandle.getFullDescritpion());
                System.out.println("trigger not matches, keep old value " + historySum);
                // With a different trigger, only the earlier total is returned and the history is
                // left as it is.
                curDmg = historySum;
            }
        } else {
            System.out.println("Apply  " + effectToHandle.getFullDescritpion() + " apply time: " + 1 + " final action : " + curDmg);
            impactData.getEffectsImpacted().get(effectToHandle.getProcessingId()).getImpactHistory().put(1, curDmg);
            impactData.getEffectsImpacted().get(effectToHandle.getProcessingId()).setReapplyMult(1);
        }
        return curDmg;
    }

    /**
     * Returns the value stored, or 0 when the map is unchanged or the type is unique. For a stored
     * type, a same-sign larger amount replaces the old one and an opposite-sign amount is added to
     * it. For example, old 4 and new 6 store 6; old 4 and new 3 leave 4 and return 0; old -4 and
     * new 3 store -1; old 0 and new -2 store -2.
     */
    protected int processDelta(FeatureEffect effectToHandle, Map<String, Map<String, Integer>> deltas, int curDmg) {
        int oldDmg, delta;
        delta = oldDmg = 0;
        if (deltas.containsKey(effectToHandle.getModifyTarget())) {
            if (deltas.get(effectToHandle.getModifyTarget()).containsKey(effectToHandle.getModifyType())) {
                // continue with stacking :  Sum all or leave higer module by modifyType
                List<String> unique = new ArrayList<>();
                try {
                    // Any failure while reading the UNIQUE list, a failed cast included, leaves
                    // the list empty, so every type then stacks as non-unique.
                    unique = Arrays.asList((String[]) Rules.getInstance().getFieldValue("Rules.ModifyType.UNIQUE"));
                } catch (Exception e) {
                    lg.error(e.getMessage());
                }
                if (unique.contains(effectToHandle.getModifyType())) {
                    handleUnique(deltas, effectToHandle);
                } else {// not unique append delta
                    oldDmg = deltas.get(effectToHandle.getModifyTarget()).get(effectToHandle.getModifyType());
                    if ((oldDmg >= 0 && curDmg >= 0 && curDmg > oldDmg)
                            || (oldDmg <= 0 && curDmg < 0 && curDmg < oldDmg)) {
                        delta = curDmg;
                        deltas.get(effectToHandle.getModifyTarget()).put(effectToHandle.getModifyType(), delta);
                    } else if ((oldDmg >= 0 && curDmg < 0) || (oldDmg < 0 && curDmg > 0)) {
                        delta = curDmg + oldDmg;
                        deltas.get(effectToHandle.getModifyTarget()).put(effectToHandle.getModifyType(), delta);
                    }
                }
            } else {//there is no such delta for such an modifier, save it as is
                deltas.get(effectToHandle.getModifyTarget()).put(effectToHandle.getModifyType(), curDmg);
                delta = curDmg;
            }
        } else {
            Map<String, Integer> item = new HashMap<String, Integer>();
            item.put(effectToHandle.getModifyType(), curDmg);
            deltas.put(effectToHandle.getModifyTarget(), item);
            delta = curDmg;
        }

        return delta;
    }

    protected int selectFeatureHit(String modTarget, String modType, AbstractCreatureInPlay creatureInPlay, CreaturesFeatureImpactData featureImpactData) {
        try {
            int totalHit = creatureInPlay.getTemplate().getCreatureTemplateModifiers().getEffectsImpactedDeltaPerRound().get(modTarget).get(modType);
            int featureHit = featureImpactData.getEffectsDeltaFromFeature().get(modTarget).get(modType);
            // The creature's total is returned only when it equals the feature's own delta for
            // that slot. Creature -7 with feature -7 returns -7, and creature -10 with feature -7
            // returns 0. A slot missing from either map also gives 0.
            return totalHit == featureHit ? totalHit : 0;
        } catch (NullPointerException e) {
            lg.info("effect doesn't exist" + modTarget + " - " + modType);
            return 0;
        }
    }

    protected void rollDiceForCompatibleEffects(FeatureBehaviorInProgress behaviorInProgress) {
        List<FeatureEffect> abilityEffects = selectEffectsCompatibleWithHandler(behaviorInProgress);
        // The calculated action value is written onto the behavior's own effect objects. Dice are
        // rolled once per effect, and an effect with neither dice nor an integer gets 0.
        for (FeatureEffect featureEffect : abilityEffects) {
            int delta = 0;
            if (featureEffect.isActionValueDice()) delta = featureEffect.getActionValueDice().simpleRoll();
            else if (featureEffect.isActionValueInteger()) delta = featureEffect.getActionValueInteger();
            featureEffect.setCalculatedActionValue(delta);
        }
    }

    /**
     * Rolls the effect's value (dice or fixed number) when this handler works on the effect.
     */
    protected void rollDiceForCompatibleEffects(FeatureEffectInProgress effectInProgress) {
        FeatureEffect featureEffect = effectInProgress.getEffect();
        // Groups are honored here, unlike in the behavior-level overload. An incompatible effect
        // keeps its earlier calculated value.
        if (!isEffectsCompatibleWithHandler(featureEffect))
            return;
        int delta = 0;
        if (featureEffect.isActionValueDice()) delta = featureEffect.getActionValueDice().simpleRoll();
        else if (featureEffect.isActionValueInteger()) delta = featureEffect.getActionValueInteger();
        featureEffect.setCalculatedActionValue(delta);
    }

    protected boolean impactedEffectsContainsModTarget(String target, CreaturesFeatureImpactData impactData) {
        // Targets are matched with case. An empty map returns false.
        for (CreatureImpactedEffect impacted : impactData.getEffectsImpacted().values()) {
            if (impacted.getEffect().getModifyTarget().equals(target)) return true;
        }
        return false;

    }
}
