/*
 * Calculates and applies a feature behavior's effects on creatures by passing each step to a set
 * of effect handlers. All handlers come from one map bean in the application's Spring context.
 * Each call that runs handlers first filters them into compatibleFeatureHandlers by game system
 * and feature type, so that field is shared state that every such call overwrites. The usual path
 * is a calculate or recalculate pass on deep clones of the targets, then apply or applyTrigger on
 * the real creatures, with impact data keyed by creature UIN carrying results between those
 * phases. Cancelling removes targets or runs OnCancel effects, and recalculateAfterCancel rebuilds
 * a creature's modifiers from the behaviors still applied to it.
 */
package com.ralvavia.temp_extraction.plugin.handler;

import com.ralvavia.temp_extraction.plugin.FeatureCalculationUtils;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.handler.effect.api.FeatureEffectHandler;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreatureImpactedEffect;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.common.ObjectLibrary;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The type Effect handlerFactory launcher.
 */
public class EffectHandlerLauncher {

    /**
     * Bean name under which the Spring context holds the String-keyed map of all effect handlers.
     */
    private final String CONTEXT_HANDLERS_MAP = "featureHandlers";

    /**
     * Used to reach the Spring context, the game state, creature lookup and the script manager;
     * set once in the constructor.
     */
    private AbstractApp app;

    /**
     * Every handler from the context, loaded and initialised once in init and never filtered
     * afterwards.
     */
    private Map<String, FeatureEffectHandler> featureHandlers;
    /**
     * Subset of featureHandlers valid for the behavior being processed, rebuilt by
     * findCompatibleHandlers. It is keyed by each handler's getKey(), which may differ from the
     * bean map's keys.
     */
    private Map<String, FeatureEffectHandler> compatibleFeatureHandlers;


    /**
     * Instantiates a new Effect handlerFactory launcher.
     *
     * @param app the app
     */
    public EffectHandlerLauncher(AbstractApp app) {
        this.app = app;
        // Loads and initialises all handlers during construction, so the launcher has its full
        // handler set before any calculation call.
        init(app);
    }

    /**
     * Init impact data if not exist.
     *
     * @param inProgress the in progress
     * @param initial    the initial
     */
    public static void initImpactDataIfNotExist(FeatureBehaviorInProgress inProgress, boolean initial) {

        //Creating empty impact data for each creature
        Set<Long> targets;
        // The initial flag chooses which target set is read. When that set is null, it also
        // chooses which setter receives a fresh empty set, so later calls find a non-null set. An
        // empty set adds no impact data.
        for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {
            targets = effectInProgress.accessTargets(initial);
            if (targets == null) {
                targets = new HashSet<>();
                if (initial)
                    effectInProgress.setTargetList(targets);
                else
                    effectInProgress.setTriggeredTargetList(targets);
            }

            // Impact data is shared per creature UIN across all effects of the behavior. The first
            // effect listing a creature creates the entry and later effects reuse it. Example:
            // effect A targeting {1,2} and effect B targeting {2} give two entries, and entry 2
            // holds both A's and B's processing ids.
            for (Long targetUIN : targets) {
                CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(targetUIN);
                if (impactData == null) {
                    impactData = new CreaturesFeatureImpactData(inProgress);
                    impactData.setUIN(targetUIN);
                    inProgress.getImpactDataMap().put(targetUIN, impactData);
                }

                // An existing per-effect record is kept, so repeated calls do not drop values
                // already calculated for that effect. Only missing processing ids get a new
                // CreatureImpactedEffect.
                if (!impactData.getEffectsImpacted().containsKey(effectInProgress.getEffect().getProcessingId())) {
                    impactData.getEffectsImpacted().put(effectInProgress.getEffect().getProcessingId(),
                            new CreatureImpactedEffect(effectInProgress.getEffect()));
                }

            }
        }
    }

    /**
     * Fetches the handler map bean by name and hands the application to each handler once. The
     * unchecked cast relies on the bean holding FeatureEffectHandler values.
     */
    private void init(AbstractApp dm) {
        this.featureHandlers = (Map<String, FeatureEffectHandler>)
                dm.accessSpringContext().getAutowireCapableBeanFactory().getBean(CONTEXT_HANDLERS_MAP);
        for (FeatureEffectHandler handler : featureHandlers.values()) {
            handler.init(dm);
        }
    }

    /**
     * Overwrites the shared compatible map for this behavior. Every run* helper below iterates
     * whatever this call last stored, so it must run before them.
     */
    private void findCompatibleHandlers(FeatureBehaviorInProgress inProgress) {
        compatibleFeatureHandlers = findHandlersForVersionAndFeature(inProgress, featureHandlers.values());
    }

    /**
     * Each run* helper calls one lifecycle hook on every compatible handler, in HashMap iteration
     * order, which is not defined.
     */
    private void runCleaningMethod(FeatureBehaviorInProgress inProgress) {
        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            handler.clearCalculations(inProgress);
        }
    }

    private void runBeforeFeatureCalculationMethod(FeatureBehaviorInProgress inProgress) {
        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            handler.beforeFeatureCalculation(inProgress);
        }
    }

    private void runBeforeEffectCalculationMethod(FeatureEffectInProgress inProgress) {
        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            handler.beforeEffectCalculation(inProgress);
        }
    }

    private void runOnCancel(FeatureEffectInProgress inProgress) {

    }

    private void runAfterApplyForFeature(FeatureBehaviorInProgress inProgress) {
        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            handler.afterApplyFeature(inProgress);
        }
    }

    private void runAfterApplyEffect(FeatureEffectInProgress effectInProgress) {
        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            handler.afterApplyEffect(effectInProgress);
        }
    }

    /**
     * Handler is the outer loop and effect the inner one, so every effect reaches one handler
     * before any reaches the next. Example: with handlers visited as H1 then H2 and effects E1,
     * E2, the calls are H1(E1), H1(E2), H2(E1), H2(E2).
     */
    private void runBeforeEffectCalculationMethod(List<FeatureEffectInProgress> inProgressList) {
        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            for (FeatureEffectInProgress effectInProgress : inProgressList)
                handler.beforeEffectCalculation(effectInProgress);
        }
    }

    /**
     * Called once per target after that target's deltas were merged and all handlers applied.
     */
    private void runAfterApplyForTarget(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay, CreaturesFeatureImpactData impactData) {
        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            handler.afterApplyTarget(inProgress, creatureInPlay, impactData);
        }
    }

    /**
     * Called only from apply, once per behavior after every target is done and before
     * afterApplyFeature.
     */
    private void runAfterFirstApplyForFeature(FeatureBehaviorInProgress inProgress) {
        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            handler.afterFirstExecution(inProgress);
        }
    }

    /**
     * Calculate before apply.
     *
     * @param inProgress the in progress
     */
    public void calculateBeforeApply(FeatureBehaviorInProgress inProgress) {
        // The calculated duration is stored before any handler hook runs in this pass.
        calculateDuration(inProgress);

        findCompatibleHandlers(inProgress);

        // Resets both flags on every effect, so this first calculation starts with effects
        // unresolved and with no pending total recalculation.
        for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
            effect.getEffect().setTotalRecalculationRequired(false);
            effect.getEffect().setResolved(false);
        }

        // Handlers clear before effects are multiplied and repeated, and the before-hooks run
        // afterwards, so they see the effect list as multiplication leaves it.
        runCleaningMethod(inProgress);

        EffectMultiplicationManager.performEffectMultiplicationAndRepeating(app, inProgress);

        runBeforeFeatureCalculationMethod(inProgress);

        runBeforeEffectCalculationMethod(inProgress.getEffectInProgresses());

        // The caster is added to the initial targets of caster-targeting effects before impact
        // data is built, so the caster gets an entry too.
        handleSelfTargeting(inProgress, true);

        initImpactDataIfNotExist(inProgress, true);

        // Each target is deep-cloned through serialization, so calculation works on a copy while
        // the real creature stays unchanged until apply. Java serialization does not carry
        // transient fields, so the clone's template references are restored before use.
        for (AbstractCreatureInPlay creatureInPlay : inProgress.accessTargets(app)) {
            AbstractCreatureInPlay clone = (AbstractCreatureInPlay) ObjectLibrary.deepCloneUsingSerialization(creatureInPlay);
            clone.getTemplate().restoreTransientReferences(app);
            // Looked up by the original creature's UIN, which initImpactDataIfNotExist registered
            // for each listed initial target.
            CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(creatureInPlay.getUIN());

            for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
                if (effect.containsTarget(clone)) {
                    // Effects on OnEnter, OnExit or OnStay are calculated here only when flagged
                    // apply-immediately; all other triggers are calculated now. For each effect,
                    // save and resistance run before the modifier handlers.
                    if (effect.getEffect().isApplyImmediately() || checkEffectTemplateTriggered(effect.getEffect())) {
                        runSaveAndResistanceCalculation(inProgress, clone, impactData, effect.getEffect(), null);
                        runModsCalculationsAndApplying(inProgress, clone, impactData, effect.getEffect(), false, null);
                    }
                }
            }
        }
    }

    /**
     * Recalculate before apply.
     *
     * @param inProgress the in progress
     */
    public void recalculateBeforeApply(FeatureBehaviorInProgress inProgress) {
        // Unlike calculateBeforeApply, duration and multiplication are redone here only through
        // forcedRecalculationIfRequired, and only when some effect is flagged for total
        // recalculation.
        findCompatibleHandlers(inProgress);

        runCleaningMethod(inProgress);

        initImpactDataIfNotExist(inProgress, true);

        // Runs after impact data exists and before the before-hooks, so those hooks see any
        // re-multiplied effect list.
        forcedRecalculationIfRequired(inProgress);

        runBeforeFeatureCalculationMethod(inProgress);

        runBeforeEffectCalculationMethod(inProgress.getEffectInProgresses());

        for (AbstractCreatureInPlay creatureInPlay : inProgress.accessTargets(app)) {
            AbstractCreatureInPlay clone = (AbstractCreatureInPlay)ObjectLibrary.deepCloneUsingSerialization(creatureInPlay);
            clone.getTemplate().restoreTransientReferences(app);
            CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(creatureInPlay.getUIN());
            // Round deltas are cleared per target before recalculation. runApply below merges into
            // the clone, so the real creature is not changed by this pass, and the impact data
            // entry is the only argument that outlives the loop.
            impactData.clearRoundDeltas();

            runProcessingForEffects(inProgress, clone, impactData);
            runApply(inProgress, clone, impactData);
        }

        // Flags are cleared only after every target was processed, so each target went through the
        // wipe path in runProcessingForEffects for flagged effects.
        setTotalRecalculationPerformed(inProgress);
    }

    private void runProcessingForEffects(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay clone, CreaturesFeatureImpactData impactData) {
        for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {
            // Skips effects ignored this round and effects not targeting this creature. Of the
            // rest, only apply-immediately effects are calculated here.
            if (!effectInProgress.isIgnoreOnCurrentRound() && effectInProgress.containsTarget(clone)) {
                if (effectInProgress.getEffect().isApplyImmediately())
                {
                    // A pending total recalculation first wipes this creature's stored record for
                    // the effect, so the save, resistance and modifier handlers start from an
                    // emptied record.
                    if(effectInProgress.getEffect().isTotalRecalculationRequired()) {
                        if(impactData.getEffectsImpacted().containsKey(effectInProgress.getEffect().getProcessingId()))
                            impactData.getEffectsImpacted().get(effectInProgress.getEffect().getProcessingId()).wipeAll();
                    }
                    runSaveAndResistanceCalculation(inProgress, clone, impactData, effectInProgress.getEffect(), null);
                    runModsCalculationsAndApplying(inProgress, clone, impactData, effectInProgress.getEffect(), false, null);
                }
            }
        }
    }

    /**
     * Recalculate before apply.
     *
     * @param inProgress     the in progress
     * @param creatureInPlay the creature in play
     */
    public void recalculateBeforeApply(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay) {
        // Does the same per-target work as the whole-behavior form, but for one creature and
        // without cleaning, impact data setup, forced recalculation or before-hooks.
        findCompatibleHandlers(inProgress);

        AbstractCreatureInPlay clone = (AbstractCreatureInPlay)ObjectLibrary.deepCloneUsingSerialization(creatureInPlay);
        clone.getTemplate().restoreTransientReferences(app);
        // An entry for this creature must already exist, because clearRoundDeltas is called on it
        // directly.
        CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(creatureInPlay.getUIN());
        impactData.clearRoundDeltas();

        runProcessingForEffects(inProgress, clone, impactData);
        // Flags are cleared before runApply here, whereas the whole-behavior form clears them
        // after every target was applied.
        setTotalRecalculationPerformed(inProgress);
        runApply(inProgress, clone, impactData);
    }


    /**
     * Apply applied feature behavior.
     *
     * @param inProgress the in progress
     * @return the applied feature behavior
     */
    public AppliedFeatureBehavior apply(FeatureBehaviorInProgress inProgress) {
        // Works on the real target creatures rather than clones, so both calculation and runApply
        // change them. Each target's impact data comes from an earlier calculate or recalculate
        // pass.
        findCompatibleHandlers(inProgress);

        runCleaningMethod(inProgress);

        for (AbstractCreatureInPlay creatureInPlay : inProgress.accessTargets(app)) {
            CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(creatureInPlay.getUIN());

            for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {

                // Uses the same selection as calculateBeforeApply, plus the ignore-this-round flag
                // set by runCancel.
                if (!effectInProgress.isIgnoreOnCurrentRound() && effectInProgress.containsTarget(creatureInPlay)) {
                    if (effectInProgress.getEffect().isApplyImmediately() || checkEffectTemplateTriggered(effectInProgress.getEffect())) {
                        runSaveAndResistanceCalculation(inProgress, creatureInPlay, impactData, effectInProgress.getEffect(), null);
                        runModsCalculationsAndApplying(inProgress, creatureInPlay, impactData, effectInProgress.getEffect(), false, null);
                    }

                }
            }


            runApply(inProgress, creatureInPlay, impactData);

            runAfterApplyForTarget(inProgress, creatureInPlay, impactData);
        }

        // After all targets are done, the first-execution hook runs, then the feature hook, then
        // the per-effect hooks below.
        runAfterFirstApplyForFeature(inProgress);

        runAfterApplyForFeature(inProgress);


        if (inProgress.getTrigger().equals(FeatureEffectTrigger.OnCancel)) {

        }


        // For each effect, the executed flag is computed just before afterApplyEffect and reset
        // right after it, so handlers can read it only inside that hook.
        for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {

            calculateIsExecutedOnThisRound(inProgress, effectInProgress);

            runAfterApplyEffect(effectInProgress);

            effectInProgress.setExecutedOnThisRound(false);

            FeatureEffect effect = effectInProgress.getEffect();
            for (CreaturesFeatureImpactData impactData : inProgress.getImpactDataMap().values()) {
                // initImpactDataIfNotExist creates entries only for each effect's listed
                // targets, so an impact data entry without this effect is skipped.
                CreatureImpactedEffect creatureImpactedEffect = impactData.getEffectsImpacted().get(effect.getProcessingId());
                if (creatureImpactedEffect == null)
                    continue;
                // Roll-each-time expressions are flagged for re-evaluation, while others keep
                // their computed value across rounds. Save and ER flags and round deltas are reset
                // for every effect on every creature, so the next round computes them again.
                if (effect.getProcessedExpression() != null && effect.isRollEachTime())
                    creatureImpactedEffect.setExpressionCalculated(false);

                creatureImpactedEffect.setSaveCalculationPerformed(false);
                creatureImpactedEffect.setERCalculationPerformed(false);
                creatureImpactedEffect.clearRoundDeltas();
            }
        }

        // One applied record is shared by every target that keeps the behavior.
        AppliedFeatureBehavior appliedFeatureEffectGm = new AppliedFeatureBehavior(inProgress);


        for (AbstractCreatureInPlay creatureInPlay : inProgress.accessTargets(app)) {
            // Instant usages are dropped at once unless their source pool is ON_EQUIP or
            // ON_UNEQUIP, which keep the record like lasting usages do. Example: an instant usage
            // from an ON_EQUIP pool is added to the creature; the same usage with no source pool
            // is not.
            boolean removeEffect = false;

            if (inProgress.getBehavior().getFeatureUsage().isInstant())
                removeEffect = true;

            if (inProgress.getSourcePool() != null) {
                if (inProgress.getSourcePool().getUsageType().equals(PoolUsageTypes.ON_EQUIP) || inProgress.getSourcePool().getUsageType().equals(PoolUsageTypes.ON_UNEQUIP))
                    removeEffect = false;
            }

            if (!removeEffect)
                creatureInPlay.addAppliedFeatureEffect(appliedFeatureEffectGm);
            else
            {
                // A dropped instant usage still rebuilds the creature's modifiers from its other
                // applied behaviors. That call overwrites compatibleFeatureHandlers for each of
                // them, which does not matter here because no hook of this behavior runs
                // afterwards.
                recalculateAfterCancel(creatureInPlay, true);
            }

        }

        return appliedFeatureEffectGm;
    }

    /**
     * Effects ignored this round keep whatever flag they already had. An effect with a null or
     * empty target list counts as executed.
     */
    private void calculateIsExecutedOnThisRound(FeatureBehaviorInProgress inProgress, FeatureEffectInProgress effectInProgress) {
        if (!effectInProgress.isIgnoreOnCurrentRound()) {
            if (effectInProgress.getTargetList() != null && !effectInProgress.getTargetList().isEmpty()) {
                // The flag is reset once, so it ends true when the effect hit any target. A target
                // that saved and negated the effect, where the effect does not apply on a passed
                // save, leaves it as it was.
                effectInProgress.setExecutedOnThisRound(false);
                for (Long creatureInPlay : effectInProgress.getTargetList()) {
                    // Each listed target must have an impact data entry holding this effect, as
                    // initImpactDataIfNotExist creates for initial targets.
                    CreaturesFeatureImpactData creaturesFeatureImpactData = inProgress.getImpactDataMap().get(creatureInPlay);
                    CreatureImpactedEffect effect = creaturesFeatureImpactData.getEffectsImpacted().get(effectInProgress.getEffect().getProcessingId());
                    // Example: targets 1 and 2 both have isCurretRoundSaveResult true and are
                    // negated, and the effect does not apply on a passed save, so the flag stays
                    // false. If target 2's isCurretRoundSaveResult is false, the flag becomes
                    // true.
                    if (effect.isCurretRoundSaveResult()) {
                        if (effect.isNegated() && !effect.getEffect().isApplyOnSavePassed())
                            continue;

                        effectInProgress.setExecutedOnThisRound(true);
                    } else
                        effectInProgress.setExecutedOnThisRound(true);
                }
            } else {
                effectInProgress.setExecutedOnThisRound(true);
            }
        }
    }

    /**
     * Recalculate trigger.
     *
     * @param inProgress       the in progress
     * @param trigger          the trigger
     * @param useInitial       the use initial
     * @param triggerDelayType the trigger delay type
     */
    public void recalculateTrigger(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean useInitial, TriggerDelayType triggerDelayType) {
        // useInitial selects the initial or triggered target sets for self-handling, impact data
        // and target iteration. Excluding runs after targeting, so an effect flagged both to
        // target and to exclude the caster ends without the caster.
        handleSelfTargeting(inProgress, useInitial);
        handleSelfExcluding(inProgress, useInitial);

        findCompatibleHandlers(inProgress);

        runCleaningMethod(inProgress);

        initImpactDataIfNotExist(inProgress, useInitial);

        runBeforeFeatureCalculationMethod(inProgress);

        runBeforeEffectCalculationMethod(inProgress.getEffectInProgresses());

        forcedRecalculationIfRequired(inProgress);

        // Targets must be CreatureInPlay instances for this cast to succeed. sanityCheck is used
        // on the clone here, where the other passes call restoreTransientReferences.
        for (AbstractCreatureInPlay creatureInPlay : inProgress.accessTargets(useInitial, app)) {
            CreatureInPlay clone = (CreatureInPlay) ObjectLibrary.deepCloneUsingSerialization(creatureInPlay);
            clone.sanityCheck(app);

            CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(creatureInPlay.getUIN());

            impactData.clearRoundDeltas();

            for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
                // Selects effects by trigger and delay type but, unlike applyTrigger, not by the
                // ignore-this-round flag. Save and resistance receive the trigger, while the
                // modifier handlers receive null.
                if (effect.getEffect().getTrigger().equals(trigger) && triggerDelayType.equals(effect.getEffect().getDelayType())) {
                    if(effect.getEffect().isTotalRecalculationRequired()) {
                        if(impactData.getEffectsImpacted().containsKey(effect.getEffect().getProcessingId()))
                            impactData.getEffectsImpacted().get(effect.getEffect().getProcessingId()).wipeAll();
                    }
                    runSaveAndResistanceCalculation(inProgress, clone, impactData, effect.getEffect(), trigger);
                    runModsCalculationsAndApplying(inProgress, clone, impactData, effect.getEffect(), false, null);
                }
            }

            // As in recalculateBeforeApply, deltas merge into the clone, and the impact data entry
            // carries the results.
            runApply(inProgress, clone, impactData);
        }

        setTotalRecalculationPerformed(inProgress);
    }

    /**
     * Apply trigger.
     *
     * @param inProgress       the in progress
     * @param trigger          the trigger
     * @param useInitial       the use initial
     * @param triggerDelayType the trigger delay type
     */
    public void applyTrigger(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean useInitial, TriggerDelayType triggerDelayType) {
        // The trigger is stored on the behavior before any handler runs, so getTrigger returns it
        // during this pass.
        inProgress.setTrigger(trigger);
        // Reuses the record the game already holds for this behavior id and adds it to each
        // affected target.
        AppliedFeatureBehavior appliedFeatureBehavior = app.accessGame().accessAppliedFeatureByInProgressId(inProgress.getId());


        findCompatibleHandlers(inProgress);

        runCleaningMethod(inProgress);

        for (AbstractCreatureInPlay target : inProgress.accessTargets(useInitial, app)) {
            CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(target.getUIN());
            for (FeatureEffectInProgress featureEffect : inProgress.getEffectInProgresses()) {
                // Uses the reapply variant of the modifier handlers and passes the trigger to both
                // steps. Each matching effect also adds the target to its own list and adds the
                // record to the target, once per matching effect.
                if (featureEffect.getEffect().getTrigger().equals(trigger) && !featureEffect.isIgnoreOnCurrentRound() && triggerDelayType.equals(featureEffect.getEffect().getDelayType())) {
                    runSaveAndResistanceCalculation(inProgress, target, impactData, featureEffect.getEffect(), trigger);
                    runModsCalculationsAndApplying(inProgress, target, impactData, featureEffect.getEffect(), true, trigger);

                    featureEffect.addTarget(target);
                    target.addAppliedFeatureEffect(appliedFeatureBehavior);
                }
            }
            // runApply and the target hook run for every target, whether or not any effect
            // matched.
            runApply(inProgress, target, impactData);
            runAfterApplyForTarget(inProgress, target, impactData);
        }

        runAfterApplyForFeature(inProgress);

        for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
            runAfterApplyEffect(effect);

            FeatureEffect featureEffect = effect.getEffect();
            // For matching effects, the save, expression and ER flags are reset on every creature
            // record, so the next firing of this trigger recalculates them. Their
            // total-recalculation and executed flags are cleared too.
            if (featureEffect.getTrigger().equals(trigger)) {
                for (CreaturesFeatureImpactData impactData : inProgress.getImpactDataMap().values()) {
                    CreatureImpactedEffect creatureImpactedEffect = impactData.getEffectsImpacted().get(featureEffect.getProcessingId());
                    if (creatureImpactedEffect == null)
                        continue;
                    creatureImpactedEffect.setSaveCalculationPerformed(false);
                    creatureImpactedEffect.setExpressionCalculated(false);
                    creatureImpactedEffect.setERCalculationPerformed(false);
                }
                featureEffect.setTotalRecalculationRequired(false);
                effect.setExecutedOnThisRound(false);

            }
            // The triggered targets of every effect are set to null. initImpactDataIfNotExist
            // later replaces null with an empty set when it is called with initial false.
            effect.assignTriggeredTargets(null);
        }

        // Pushes the changed behavior into every applied record with the same id, both in the game
        // list and on each active creature.
        updateApplied(inProgress);

    }

    /**
     * Run cancel by condition.
     *
     * @param creatureInPlay   the creature in play
     * @param inProgress       the in progress
     * @param cancelCondition  the cancel condition
     */
    public void runCancelByCondition(AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress, TriggerCancelCondition cancelCondition) {
        // Re-fetches the creature by UIN, so removal uses the instance the application holds
        // rather than a possibly cloned argument.
        creatureInPlay = app.accessCreature(creatureInPlay.getUIN());
        for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {
            // Only effects whose cancel condition equals the given one lose the target; no handler
            // runs here.
            if (effectInProgress.getEffect().getCancelCondition().equals(cancelCondition)) {
                effectInProgress.removeTarget(creatureInPlay);
            }

        }

        updateApplied(inProgress);
    }

    /**
     * Pairs effects by list position and copies targets only when both effects have the same
     * processing id. The destination list must be at least as long as the source list.
     */
    private void copyTargetList(FeatureBehaviorInProgress from, FeatureBehaviorInProgress to) {
        for (int i = 0; i < from.getEffectInProgresses().size(); i++) {
            FeatureEffectInProgress fromEffect = from.getEffectInProgresses().get(i);
            FeatureEffectInProgress toEffect = to.getEffectInProgresses().get(i);
            if (fromEffect.getEffect().getProcessingId() == toEffect.getEffect().getProcessingId())
                toEffect.assignTargetsUINS(fromEffect.getTargetList());
        }

    }

    private void updateApplied(FeatureBehaviorInProgress inProgress) {
        for (AppliedFeatureBehavior appliedFeatureBehavior : app.accessGame().accessAppliedFeatureEffects()) {
            updateAppliedLogic(inProgress, appliedFeatureBehavior);
        }

        for (Object o : app.accessGame().getActiveCreatures()) {
            if (o instanceof AbstractCreatureInPlay) {
                AbstractCreatureInPlay creatureInPlay = (AbstractCreatureInPlay) o;
                for (AppliedFeatureBehavior appliedFeatureBehavior : creatureInPlay.getAppliedFeatureBehaviorList())
                    updateAppliedLogic(inProgress, appliedFeatureBehavior);
            }
        }
    }

    /**
     * Matches by in-progress id. With overwrite-origin set, the new in-progress replaces the
     * record's one as it is; otherwise the record's earlier behavior is copied onto it first. A
     * record reached twice, through the game list and through a creature, copies the same behavior
     * back on the second visit.
     */
    private void updateAppliedLogic(FeatureBehaviorInProgress inProgress, AppliedFeatureBehavior appliedFeatureBehavior) {
        if (appliedFeatureBehavior.getFeatureBehaviorInProgress().getId().equals(inProgress.getId())) {
            if (inProgress.isOverwriteOrigin())
                appliedFeatureBehavior.setInProgress(inProgress);
            else {
                FeatureBehavior oldBehavior = appliedFeatureBehavior.getFeatureBehaviorInProgress().getBehavior();
                inProgress.setBehavior(oldBehavior);
                appliedFeatureBehavior.setInProgress(inProgress);
            }
        }
    }

    private void setTotalRecalculationPerformed(FeatureBehaviorInProgress inProgress)
    {
        for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {
            // Clears the flag on every effect that had it, so the next pass does not wipe or
            // re-multiply them again.
            if (effectInProgress.getEffect().isTotalRecalculationRequired()) {
                effectInProgress.getEffect().setTotalRecalculationRequired(false);
            }
        }
    }

    /**
     * Walks effects in order. Once a flagged multiple effect is met, remult makes every later
     * effect count as flagged. Example: for [E1 flagged and multiple, E2 multiple with clone id 5,
     * E3], E2 is removed, E3 is cleared if it was resolved, and multiplication then runs on the
     * pruned list.
     */
    private void forcedRecalculationIfRequired(FeatureBehaviorInProgress inProgress) {
        Iterator<FeatureEffectInProgress> it = inProgress.getEffectInProgresses().iterator();
        boolean remult = false;
        boolean atLeastOne = false;
        while (it.hasNext()) {
            FeatureEffectInProgress effectInProgress = it.next();
            if (effectInProgress.getEffect().isTotalRecalculationRequired() || remult) {

                atLeastOne = true;
                if (effectInProgress.getEffect().isResolved()) {
                    effectInProgress.getEffect().clearCalculations();
                    effectInProgress.getEffect().setResolved(false);
                }

                if (effectInProgress.getEffect().isMultipleEffect()) {
                    if (effectInProgress.getEffect().getEffectMultiplyingSettings().getCloneId() != 0) {
                        // Removal goes through the iterator because the list is changed during the
                        // walk. Removing through the list itself would make a fail-fast iterator
                        // throw on its next step.
                        it.remove();
                    }
                    remult = true;
                }

            }

        }

        if (remult) {
            EffectMultiplicationManager.performEffectMultiplicationAndRepeating(app, inProgress);
        }

        if (atLeastOne) {
            // Duration is recomputed whenever any effect counted as flagged, even when no
            // multiplication happened.
            calculateDuration(inProgress);
        }
    }

    /**
     * Calculate duration.
     *
     * @param inProgress the in progress
     */
    public void calculateDuration(FeatureBehaviorInProgress inProgress) {
        // The duration is either a script expression evaluated against this in-progress or a fixed
        // value. FeatureUsage then converts it to rounds according to the duration mode.
        inProgress.setCalculatedDuration(FeatureUsage.accessDurationInRounds(inProgress.getBehavior().getFeatureUsage().getDuration().isExpression() ? app.accessScriptManager().evalExpression(inProgress.getBehavior().getFeatureUsage().getDuration().getExpression(), inProgress) : inProgress.getBehavior().getFeatureUsage().getDuration().getValue(), inProgress.getBehavior().getFeatureUsage().getDurationMode()));
    }

    /**
     * Adds the caster UIN to the initial or triggered targets of each caster-targeting effect,
     * except effects on OnEnter, OnExit or OnStay.
     */
    private void handleSelfTargeting(FeatureBehaviorInProgress inProgress, boolean initialTargets) {
        for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
            if (checkEffectTemplateTriggered(effect.getEffect()) && effect.getEffect().isTargetCaster()) {
                if (initialTargets)
                    effect.addTarget(inProgress.getCasterUIN());
                else
                    effect.addTriggeredTarget(inProgress.getCasterUIN());
            }
        }
    }

    /**
     * Handle self excluding.
     *
     * @param inProgress     the in progress
     * @param initialTargets the initial targets
     */
    public void handleSelfExcluding(FeatureBehaviorInProgress inProgress, boolean initialTargets) {
        // Removes the caster UIN from the chosen target set of caster-excluding effects, with the
        // same trigger exclusions as self-targeting.
        for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
            if (effect.getEffect().isExcludeCaster() && checkEffectTemplateTriggered(effect.getEffect())) {
                if (initialTargets)
                    effect.removeTarget(inProgress.getCasterUIN());
                else
                    effect.removeTriggeredTarget(inProgress.getCasterUIN());
            }
        }
    }

    /**
     * Cancel.
     *
     * @param creatureInPlay the creature in play
     * @param inProgress     the in progress
     */
    public void runCancel(AbstractCreatureInPlay creatureInPlay, FeatureBehaviorInProgress inProgress) {

        findCompatibleHandlers(inProgress);

        CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(creatureInPlay.getUIN());

        for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
            // OnCancel effects are un-ignored, and each compatible handler that accepts such an
            // effect is applied with the whole behavior. A handler accepting two OnCancel effects
            // is therefore applied twice.
            if (effect.getEffect().getTrigger().equals(FeatureEffectTrigger.OnCancel)) {
                effect.setIgnoreOnCurrentRound(false);
                for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
                    if (handler.isEffectsCompatibleWithHandler(effect.getEffect())) {
                        handler.apply(impactData, creatureInPlay, inProgress);
                    }
                }
            } else {
                // The ignore flag persists on the in-progress after this call. apply,
                // applyTrigger, runProcessingForEffects and recalculateAfterCancel all skip
                // ignored effects.
                effect.setIgnoreOnCurrentRound(true);
            }
        }

        // Afterwards, each compatible handler cancels every effect it accepts, OnCancel effects
        // included.
        for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
            for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
                if (handler.isEffectsCompatibleWithHandler(effect.getEffect())) {
                    handler.cancel(impactData, creatureInPlay, inProgress, effect.getEffect(), null);
                }
            }
        }

    }

    /**
     * Recalculate after cancel.
     *
     * @param creatureInPlay the creature in play
     * @param instant        the instant
     */
    public void recalculateAfterCancel(AbstractCreatureInPlay creatureInPlay, boolean instant) {
        // Rebuilds the creature's template modifiers from scratch. They are cleared, keeping
        // status when instant, ability scores are recomputed, and every behavior still applied
        // recalculates its modifier handlers with OnTarget and applies. Save and resistance are
        // not recalculated here.
        if (instant) {
            creatureInPlay.getTemplate().getCreatureTemplateModifiers().clearKeepStatus();
        } else {
            creatureInPlay.getTemplate().getCreatureTemplateModifiers().clear();
        }

        try {
            // Any exception from the rules call is swallowed, so recalculation continues with
            // whatever ability scores the template holds.
            Rules.getInstance().invokeMethod("Rules.CreatureClass.calculateAbilityScores", creatureInPlay.getTemplate());
        } catch (Exception e) { }

        for (AppliedFeatureBehavior appliedFeatureBehavior : creatureInPlay.getAppliedFeatureBehaviorList()) {
            FeatureBehaviorInProgress inProgress = appliedFeatureBehavior.getFeatureBehaviorInProgress();

            findCompatibleHandlers(inProgress);

            CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(creatureInPlay.getUIN());

            // A creature with no entry gets temporary impact data that is not stored in the map,
            // so its results reach only this runApply.
            if (impactData == null) {
                impactData = new CreaturesFeatureImpactData(inProgress);
            } else {
                impactData.clearRoundDeltas();
            }

            for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {
                if (!effectInProgress.isIgnoreOnCurrentRound() && effectInProgress.containsTarget(creatureInPlay)) {
                    runModsCalculationsAndApplying(inProgress, creatureInPlay, impactData, effectInProgress.getEffect(), false, FeatureEffectTrigger.OnTarget);
                }
            }

            runApply(appliedFeatureBehavior.getFeatureBehaviorInProgress(), creatureInPlay, impactData);

        }

        // With no applied behaviors left, the stash of equipped effects is emptied as well.
        if (creatureInPlay.getAppliedFeatureBehaviorList().isEmpty())
            creatureInPlay.getTemplate().getStashForEquippedEffects().clear();

    }

    /**
     * Runs for every calculated effect before its modifier handlers. The trigger is passed through
     * and is null outside the trigger paths.
     */
    private void runSaveAndResistanceCalculation(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay, CreaturesFeatureImpactData impactData, FeatureEffect effect, FeatureEffectTrigger trigger) {
        // Fixed handler keys are looked up directly. SAVING_THROW_HANDLER and ATTACK_BONUS_HANDLER
        // are used only when the usage has a saving throw or attack data. RESISTANCE_HANDLER, which
        // must be in the compatible map, works on the effects it takes (HP), whose value is rolled.
        if (inProgress.getBehavior().getFeatureUsage().hasSavingThrow())
            compatibleFeatureHandlers.get("SAVING_THROW_HANDLER").calculate(impactData, creatureInPlay, inProgress, effect, trigger);

        if (inProgress.getBehavior().getFeatureUsage().getAttackDataHolder() != null)
            compatibleFeatureHandlers.get("ATTACK_BONUS_HANDLER").calculate(impactData, creatureInPlay, inProgress, effect, trigger);

        if (compatibleFeatureHandlers.get("RESISTANCE_HANDLER").isEffectsCompatibleWithHandler(effect))
            compatibleFeatureHandlers.get("RESISTANCE_HANDLER").calculate(impactData, creatureInPlay, inProgress, effect, trigger);
    }

    /**
     * Runs only handlers of type EFFECT that accept the effect. isReapply selects
     * calculateReapply, which only applyTrigger requests.
     */
    private void runModsCalculationsAndApplying(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay clone, CreaturesFeatureImpactData impactData, FeatureEffect effect, boolean isReapply, FeatureEffectTrigger currentTrigger) {
        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            if (handler.isEffectsCompatibleWithHandler(effect) && handler.getType().equals(FeatureEffectHandler.HandlerType.EFFECT)) {
                if (!isReapply)
                    handler.calculate(impactData, clone, inProgress, effect, currentTrigger);
                else
                    handler.calculateReapply(impactData, clone, inProgress, effect, currentTrigger);

            }
        }
    }

    /**
     * Deltas gathered in the impact data are merged into the target first. Then every compatible
     * handler applies, with no per-effect compatibility check.
     */
    private void runApply(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay target, CreaturesFeatureImpactData impactData) {
        FeatureCalculationUtils.runMergeDeltasInApply(impactData, target);

        for (FeatureEffectHandler handler : compatibleFeatureHandlers.values()) {
            handler.apply(impactData, target, inProgress);
        }
    }

    /**
     * A handler passes when its systems list holds the current rules system or "ALL", and its
     * feature types list holds the behavior's feature type or "ALL". Example: a handler listing
     * systems ["ALL"] and types [T] passes under any system, but only for features of type T.
     */
    private Map<String, FeatureEffectHandler> findHandlersForVersionAndFeature(FeatureBehaviorInProgress inProgress, Collection handlers) {
        String gameSystem = Rules.getInstance().SYSTEM;
        Map<String, FeatureEffectHandler> handlersForCurrentRules = new HashMap<>();

        for (Object o : handlers) {
            FeatureEffectHandler effectHandler = (FeatureEffectHandler) o;
            if ((!effectHandler.getCompatibleGameSystems().contains(gameSystem) && !effectHandler.getCompatibleGameSystems().contains("ALL")) ||
                    (!effectHandler.getCompatibleFeatureTypes().contains(inProgress.getBehavior().getFeature().getFeatureType()) && !effectHandler.getCompatibleFeatureTypes().contains("ALL")))
                continue;
            // On a duplicate key, the first handler in the bean map's iteration order is kept.
            if (!handlersForCurrentRules.containsKey(effectHandler.getKey()))
                handlersForCurrentRules.put(effectHandler.getKey(), effectHandler);
        }
        return handlersForCurrentRules;
    }

    private boolean checkFeatureHasEffectWithTrigger(FeatureBehaviorInProgress feature, FeatureEffectTrigger trigger) {
        for (FeatureEffectInProgress effectInProgress : feature.getEffectInProgresses()) {
            if (effectInProgress.getEffect().getTrigger().equals(trigger))
                return true;
        }
        return false;
    }

    /**
     * Returns true for every trigger other than OnEnter, OnExit and OnStay. Callers use it to keep
     * those triggers out of immediate calculation and out of caster self-handling.
     */
    private boolean checkEffectTemplateTriggered(FeatureEffect effect) {
        return !effect.getTrigger().equals(FeatureEffectTrigger.OnEnter) &&
                !effect.getTrigger().equals(FeatureEffectTrigger.OnExit) &&
                !effect.getTrigger().equals(FeatureEffectTrigger.OnStay);
    }

    private boolean checkEffectIsOnCancel(FeatureEffect effect) {
        return effect.getTrigger().equals(FeatureEffectTrigger.OnCancel);
    }


}
