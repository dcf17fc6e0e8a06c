/*
 * Fires the effects of applied feature behaviors on the DM side when their triggers occur: a
 * creature staying in a template, entering or leaving one, starting its turn as target or caster,
 * round start, and cancellation. Effects with a delay type other than NONE are queued in the
 * `delayed` list by addCreatureToDelayed and drained by runDelayed for the matching delay type.
 * Every trigger path ends in runExecution, which stamps the trigger, asks the app's feature
 * behavior manager for a decision or recalculates and executes, runs OnCancel children when the
 * trigger is OnCancel, and then clears the triggered targets. The app is cast to DM throughout, so
 * it must be a DM. handleOnTargetOnCaster runs the target and caster triggers before the
 * TURN_START queue, so TURN_START entries queued by that same call also run in that call.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.effect.manager;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.DelayedTriggeredFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureToRunSettings;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureMapTemplateCalculator;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppliedFeatureBehaviorManager_DM extends AbstractAppliedFeatureBehaviorManager {
    /**
     * Queued delayed runs, one entry per matching effect in progress; a behavior with two matching
     * effects queues two entries. runDelayed removes each entry only after running it.
     */
    private List<DelayedTriggeredFeatureBehavior> delayed = new ArrayList<>();

    @Deprecated
    public AppliedFeatureBehaviorManager_DM() {
        super(null);
    }

    /**
     * The app must be a DM, because accessDM casts it on every use.
     */
    public AppliedFeatureBehaviorManager_DM(AbstractApp app) {
        super(app);
    }

    @Override
    public void runDelayed(TriggerDelayType delayType) {
        // An explicit iterator lets matched entries be removed while the list is walked.
        Iterator<DelayedTriggeredFeatureBehavior> it = delayed.iterator();
        while (it.hasNext()) {
            DelayedTriggeredFeatureBehavior delayedEffect = it.next();
            // Entries of other delay types stay queued. With entries of TURN_START and
            // ROUND_START, runDelayed(TURN_START) runs and removes the first and keeps the second.
            if (delayedEffect.getDelayType().equals(delayType)) {
                FeatureEffectTrigger trigger = delayedEffect.getTrigger();
                // Copies the entry's targets so the in-progress state gets its own list.
                List<AbstractCreatureInPlay> creatureInPlays = new ArrayList<>(delayedEffect.getTargets());
                FeatureBehaviorInProgress inProgress = delayedEffect.getBehavior().getFeatureBehaviorInProgress();
                // Saves the effect's own roll flag so it can be restored after the forced re-roll.
                boolean rollEachTime = inProgress.getEffectInProgress().isRollEachTime();
                inProgress.getEffectInProgress().setRollEachTime(true);
                // Drops targets left by any earlier trigger so only this entry's creatures are
                // affected.
                inProgress.clearTriggeredTargets();
                inProgress.assignTriggeredTargets(creatureInPlays, delayedEffect.getTrigger());
                if (inProgress.getEffectInProgress().isRollEachTime()) {
                    // Clearing the stored primary and secondary rolls for every impacted creature
                    // makes the delayed run roll again instead of reusing rolls from the original
                    // trigger.
                    for (Map.Entry<Long, CreaturesFeatureImpactData> entry : inProgress.getImpactDataMap().entrySet()) {
                        entry.getValue().setPrimaryRoll(null);
                        entry.getValue().setSecondaryRoll(null);
                    }
                }

                // Delayed runs always pass initial as false.
                runExecution(delayType, delayedEffect.getBehavior(), trigger, false);
                // Restored only after a normal return; if runExecution throws, the flag stays true
                // and the entry stays queued.
                inProgress.getEffectInProgress().setRollEachTime(rollEachTime);
                it.remove();
            }
        }
    }

    /**
     * Queues one entry for each effect whose trigger equals the given trigger and whose delay type
     * is not NONE, tagged with that effect's delay type. The targets are copied into the entry at
     * queue time, and an empty list still queues an entry.
     */
    public void addCreatureToDelayed(List<AbstractCreatureInPlay> targets, AppliedFeatureBehavior behavior, FeatureEffectTrigger trigger) {
        for (FeatureEffectInProgress effectInProgress : behavior.getFeatureBehaviorInProgress().getEffectInProgresses()) {
            if (effectInProgress.getEffect().getTrigger().equals(trigger) &&
                    !effectInProgress.getEffect().getDelayType().equals(TriggerDelayType.NONE)) {
                DelayedTriggeredFeatureBehavior triggeredFeatureBehavior = new DelayedTriggeredFeatureBehavior(behavior, trigger, effectInProgress.getEffect().getDelayType());
                triggeredFeatureBehavior.getTargets().addAll(targets);
                delayed.add(triggeredFeatureBehavior);
            }
        }
    }

    /**
     * For each applied behavior the calculator reports for this creature, the immediate OnStay run
     * and the delayed queueing are checked separately, so one behavior can do both.
     */
    public void handleOnStay(AbstractCreatureInPlay creatureInPlay) {
        // find all applied effects with onStay trigger!

        List<AppliedFeatureBehavior> effects = FeatureMapTemplateCalculator.findOnStayAppliedEffectsForCreature(creatureInPlay, accessDM());

        // A single-element target list holding only the staying creature, reused for every
        // behavior.
        List<AbstractCreatureInPlay> tragets = new ArrayList<AbstractCreatureInPlay>() {{
            add(creatureInPlay);
        }};
        for (AppliedFeatureBehavior effect : effects) {
            if (checkFeatureHasTrigger(effect.getFeatureBehaviorInProgress(), FeatureEffectTrigger.OnStay)) {
                effect.getFeatureBehaviorInProgress().assignTriggeredTargets(tragets, FeatureEffectTrigger.OnStay);
                runExecution(TriggerDelayType.NONE, effect, FeatureEffectTrigger.OnStay, false);
            }
            if (checkFeatureHasDelayedTrigger(effect.getFeatureBehaviorInProgress(), FeatureEffectTrigger.OnStay)) {
                addCreatureToDelayed(tragets, effect, FeatureEffectTrigger.OnStay);
            }
        }
    }

    /**
     * The calculator maps each applied behavior to the enter or exit triggers this creature's move
     * produced. Effects are scanned in order, and the first effect that either runs or is
     * cancelled ends the scan for that behavior.
     */
    public void handleTemplateBoundEffects(AbstractCreatureInPlay creatureInPlay) {

        Map<AppliedFeatureBehavior, List<FeatureEffectTrigger>> triggerred = FeatureMapTemplateCalculator.findEnterExitTriggers(accessDM(), creatureInPlay);

        for (AppliedFeatureBehavior effect : triggerred.keySet()) {
            FeatureBehaviorInProgress inProgress = effect.getFeatureBehaviorInProgress();
            for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {
                boolean proccessed = false;
                FeatureEffectTrigger trigger = effectInProgress.getEffect().getTrigger();
                TriggerCancelCondition cancelCondition = effectInProgress.getEffect().getCancelCondition();
                // Runs the effect for this creature alone when its own trigger is among those
                // produced.
                if (triggerred.get(effect).contains(trigger)) {
                    inProgress.assignTriggeredTargets(new ArrayList<AbstractCreatureInPlay>() {{
                        add(creatureInPlay);
                    }}, trigger);
                    runExecution(TriggerDelayType.NONE, effect, trigger, false);
                    proccessed = true;
                }

                // A cancel condition reacts only when it is template-triggered and its trigger
                // equivalent was produced. Cancellation is delegated to the app's feature behavior
                // manager for this creature only.
                if (cancelCondition.isTemplateTriggered() &&
                        triggerred.get(effect).contains(cancelCondition.toTrigger())) {
                    accessDM().accessFeatureBehaviorManager().runCancelByCondition(cancelCondition, inProgress, creatureInPlay);
                    proccessed = true;
                }

                // At most one effect per behavior is acted on per call. With effects [A, B] where
                // only B's trigger was produced, A is skipped, B runs, and the loop stops.
                if (proccessed) {
                    break;
                }
            }
        }
    }

    /**
     * Order matters: immediate target and caster triggers first, then every queued TURN_START
     * entry, including ones just added by the two calls above.
     */
    public void handleOnTargetOnCaster(CreatureInPlay mobUp) {
        findAndProcessOnTarget(mobUp);
        findAndProcessOnCaster(mobUp);
        runDelayed(TriggerDelayType.TURN_START);
    }

    @Override
    public void collectAndRunOnRoundStart() {
        // First pass, over every active creature: delayed OnCancel effects with ROUND_START run
        // before any OnTarget, OnCaster or OnStay round-start effect in the second pass. Entries
        // that are not AbstractCreatureInPlay are skipped.
        for (Object o : accessDM().accessGame().getActiveCreatures()) {
            if (o instanceof AbstractCreatureInPlay) {
                final AbstractCreatureInPlay creatureInPlay = (AbstractCreatureInPlay) o;
                for (AppliedFeatureBehavior effect : creatureInPlay.getAppliedFeatureBehaviorList()) {
                    for (FeatureEffectInProgress effectInProgress : effect.getFeatureBehaviorInProgress().getEffectInProgresses()) {
                        if (effectInProgress.getEffect().getTrigger().equals(FeatureEffectTrigger.OnCancel)) {
                            // runExecution is called once per matching effect in progress, so a
                            // behavior with two such effects runs twice.
                            if (effectInProgress.getEffect().getDelayType().equals(TriggerDelayType.ROUND_START)) {
                                //gather and run a delayed OnCancel behaviors
                                FeatureBehaviorInProgress inProgress = effect.getFeatureBehaviorInProgress();
                                inProgress.clearTriggeredTargets();
                                inProgress.assignTriggeredTargets((new ArrayList<AbstractCreatureInPlay>() {
                                    {
                                        add(creatureInPlay);
                                    }
                                }), FeatureEffectTrigger.OnCancel);
                                runExecution(TriggerDelayType.ROUND_START, effect, FeatureEffectTrigger.OnCancel, false);
                            }
                        }
                    }
                }
            }
        }

        // Second pass: for each creature in turn, its own OnTarget effects, then the OnCaster
        // effects it cast, then the OnStay effects covering it.
        for (Object o : accessDM().accessGame().getActiveCreatures()) {
            if (o instanceof AbstractCreatureInPlay) {
                final AbstractCreatureInPlay creatureInPlay = (AbstractCreatureInPlay) o;
                for (AppliedFeatureBehavior effect : creatureInPlay.getAppliedFeatureBehaviorList()) {
                    for (FeatureEffectInProgress effectInProgress : effect.getFeatureBehaviorInProgress().getEffectInProgresses()) {
                        if (effectInProgress.getEffect().getTrigger().equals(FeatureEffectTrigger.OnTarget)) {
                            if (effectInProgress.getEffect().getDelayType().equals(TriggerDelayType.ROUND_START)) {
                                //gather and run a delayed OnTarget behaviors
                                FeatureBehaviorInProgress inProgress = effect.getFeatureBehaviorInProgress();
                                inProgress.clearTriggeredTargets();
                                inProgress.assignTriggeredTargets((new ArrayList<AbstractCreatureInPlay>() {
                                    {
                                        add(creatureInPlay);
                                    }
                                }), FeatureEffectTrigger.OnTarget);
                                runExecution(TriggerDelayType.ROUND_START, effect, FeatureEffectTrigger.OnTarget, false);
                            }
                        }
                    }
                }

                // Walks every applied effect in the game for each creature, but only behaviors
                // whose caster UIN equals this creature's fire. Each behavior's OnCaster effects
                // therefore run on its caster's iteration.
                for (AppliedFeatureBehavior effect : ((DM) abstractApp).accessGameNative().accessAppliedFeatureEffects()) {
                    FeatureBehaviorInProgress inProgress = effect.getFeatureBehaviorInProgress();
                    // Non-template usages keep an empty target set and pass initial as true.
                    // Template usages gather creatures under each of their templates, and the set
                    // keeps a creature under two overlapping templates only once.
                    boolean useInitialTargets = !inProgress.getBehavior().getFeatureUsage().isTemplate();
                    Set<AbstractCreatureInPlay> targets = new HashSet<>();
                    if (!useInitialTargets) {
                        for (MapTemplate template : inProgress.getTemplates()) {
                            targets.addAll(accessDM().accessMapView().accessMap().getCreaturesUnderTemplate(template.getId(), abstractApp));
                        }
                    }
                    if (creatureInPlay.getUIN() == inProgress.getCasterUIN()) {
                        for (FeatureEffectInProgress effectInProgress : effect.getFeatureBehaviorInProgress().getEffectInProgresses()) {
                            if (effectInProgress.getEffect().getTrigger().equals(FeatureEffectTrigger.OnCaster)) {
                                if (effectInProgress.getEffect().getDelayType().equals(TriggerDelayType.ROUND_START)) {
                                    inProgress.assignTriggeredTargets(new ArrayList<>(targets), FeatureEffectTrigger.OnCaster);
                                    runExecution(TriggerDelayType.ROUND_START, effect, FeatureEffectTrigger.OnCaster, useInitialTargets);
                                }
                            }
                        }
                    }
                }

                // Same calculator lookup as handleOnStay, but only effects with a ROUND_START
                // delay run here.
                List<AppliedFeatureBehavior> effects = FeatureMapTemplateCalculator.findOnStayAppliedEffectsForCreature(creatureInPlay, accessDM());
                for (AppliedFeatureBehavior effect : effects) {
                    for (FeatureEffectInProgress effectInProgress : effect.getFeatureBehaviorInProgress().getEffectInProgresses()) {
                        if (effectInProgress.getEffect().getTrigger().equals(FeatureEffectTrigger.OnStay)) {
                            if (effectInProgress.getEffect().getDelayType().equals(TriggerDelayType.ROUND_START)) {
                                FeatureBehaviorInProgress inProgress = effect.getFeatureBehaviorInProgress();
                                inProgress.clearTriggeredTargets();
                                inProgress.assignTriggeredTargets((new ArrayList<AbstractCreatureInPlay>() {
                                    {
                                        add(creatureInPlay);
                                    }
                                }), FeatureEffectTrigger.OnStay);
                                runExecution(TriggerDelayType.ROUND_START, effect, FeatureEffectTrigger.OnStay, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * method goes through every applied effect and trys to find a trigger that matches mobUp
     *
     * @param mobUp
     */
    private void findAndProcessOnTarget(final CreatureInPlay mobUp) {
        // Only behaviors applied to mobUp itself are examined, and mobUp is the sole target.
        final List<AbstractCreatureInPlay> tragets = new ArrayList<AbstractCreatureInPlay>() {{
            add(mobUp);
        }};
        for (AppliedFeatureBehavior effect : mobUp.getAppliedFeatureBehaviorList()) {
            FeatureBehaviorInProgress inProgress = effect.getFeatureBehaviorInProgress();
            if (checkFeatureHasTrigger(inProgress, FeatureEffectTrigger.OnTarget)) {
                inProgress.assignTriggeredTargets(tragets, FeatureEffectTrigger.OnTarget);
                runExecution(TriggerDelayType.NONE, effect, FeatureEffectTrigger.OnTarget, false);
            }
            if (checkFeatureHasDelayedTrigger(inProgress, FeatureEffectTrigger.OnTarget)) {
                addCreatureToDelayed(tragets, effect, FeatureEffectTrigger.OnTarget);
            }
        }
    }

    /**
     * Fires the behaviors cast by mobUp. Targets are collected as in the round-start caster pass,
     * but the immediate run uses delay type NONE.
     */
    private void findAndProcessOnCaster(CreatureInPlay mobUp) {
        for (AppliedFeatureBehavior effect : ((DM) abstractApp).accessGameNative().accessAppliedFeatureEffects()) {
            FeatureBehaviorInProgress inProgress = effect.getFeatureBehaviorInProgress();
            boolean useInitialTargets = !inProgress.getBehavior().getFeatureUsage().isTemplate();
            Set<AbstractCreatureInPlay> targets = new HashSet<>();
            if (!useInitialTargets) {
                for (MapTemplate template : inProgress.getTemplates()) {
                    targets.addAll(accessDM().accessMapView().accessMap().getCreaturesUnderTemplate(template.getId(), abstractApp));
                }
            }
            if (mobUp.getUIN() == inProgress.getCasterUIN()) {
                if (checkFeatureHasTrigger(inProgress, FeatureEffectTrigger.OnCaster)) {
                    inProgress.assignTriggeredTargets(new ArrayList<>(targets), FeatureEffectTrigger.OnCaster);
                    runExecution(TriggerDelayType.NONE, effect, FeatureEffectTrigger.OnCaster, useInitialTargets);
                }
                if (checkFeatureHasDelayedTrigger(inProgress, FeatureEffectTrigger.OnCaster)) {
                    // For a non-template usage the set is empty, so the queued entry holds no
                    // targets.
                    addCreatureToDelayed(new ArrayList<>(targets), effect, FeatureEffectTrigger.OnCaster);
                }
            }
        }
    }

    @Override
    public void processOnCancel(AppliedFeatureBehavior behavior, FeatureEffect effect) {
        Set<AbstractCreatureInPlay> creatureSet = behavior.getTargets(Rules.getInstance().getAbstractApp());
        List<AbstractCreatureInPlay> creatureInPlayList = new ArrayList<>(creatureSet);
        if ((effect.getFeaturesToRun() != null) &&
                (effect.getTrigger().equals(FeatureEffectTrigger.OnCancel))) {

            for (Map.Entry<Feature, FeatureToRunSettings> entry : effect.getFeaturesToRun().getFeaturesToRun().entrySet()) {
                Rules.getInstance().getAbstractApp().accessFeatureBehaviorManager().runChildFeature(behavior.getFeatureBehaviorInProgress(), entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    protected void processOnCancel(AppliedFeatureBehavior effect, List<AbstractCreatureInPlay> creatureInPlayList) {
        effect.getFeatureBehaviorInProgress().assignTriggeredTargets(creatureInPlayList, FeatureEffectTrigger.OnCancel);
        runExecution(TriggerDelayType.NONE, effect, FeatureEffectTrigger.OnCancel, false);
    }

    @Override
    public void elapseAppliedFeatureEffect(AppliedFeatureBehavior effect) {
        // The elapse entry reaches the game log only when the DM shows rolls.
        if (accessDM().showRolls()) {
            accessDM().addToGameLog(GameLogTokenFactory.FeatureEffect.elapsed(effect));
        }
    }

    @Override
    public void decayOnEquipAppliedFeatures(int rounds) {
        List<AbstractCreatureInPlay> creatures = abstractApp.getAllCreaturesInPlay();
        List<AppliedFeatureBehavior> toDecay = new ArrayList<>();
        Iterator<AbstractCreatureInPlay> creatureIT = creatures.iterator();
        while (creatureIT.hasNext()) {
            AbstractCreatureInPlay creatureInPlay = creatureIT.next();
            Iterator<AppliedFeatureBehavior> featureIT = creatureInPlay.getAppliedFeatureBehaviorList().iterator();
            while (featureIT.hasNext()) {
                AppliedFeatureBehavior appliedFeatureBehavior = featureIT.next();

                if (appliedFeatureBehavior.getFeatureBehaviorInProgress().isEquipped()) {
                    toDecay.add(appliedFeatureBehavior);
                }
            }
        }

        for (AppliedFeatureBehavior behavior : toDecay) {
            decayAppliedFeatureEffect(behavior, rounds);
        }
    }

    /**
     * A ClassCastException occurs if the app is not a DM.
     */
    private DM accessDM() {
        return (DM) abstractApp;
    }

    @Override
    public void cancelAppliedFeatureEffect(AppliedFeatureBehavior effect) {

        // Targets are every creature in the game that holds the effect; each element must be a
        // CreatureInPlay or the cast throws.
        GameModel game = accessDM().accessGameNative();

        List<AbstractCreatureInPlay> targets = new ArrayList<>();
        for (Iterator i = game.getAllCreatures().iterator(); i.hasNext(); ) {
            CreatureInPlay mob = (CreatureInPlay) i.next();
            if (creatureContainsEffect(effect, mob)) {
                targets.add(mob);
            }
        }

        // Only the current effect's trigger is checked. OnCancel runs before undoEffect, so it
        // sees the targets while they still carry the effect.
        if (effect.getFeatureBehaviorInProgress().getEffectInProgress().getTrigger().equals(FeatureEffectTrigger.OnCancel)) {
            processOnCancel(effect, targets);
        }

        undoEffect(effect, targets);
        // Listeners are notified only after the undo has finished.
        effect.notifyEffectChangeListeners();
    }

    @Override
    public void gameRoundAdvanced() {

    }

    @Override
    public void cancelAppliedFeatureEffect(AppliedFeatureBehavior effect, AbstractCreatureInPlay creatureInPlay) {
        // OnCancel runs only for the given creature, and only when the trigger is OnCancel, before
        // that creature has the effect undone.
        if (effect.getFeatureBehaviorInProgress().getEffectInProgress().getTrigger().equals(FeatureEffectTrigger.OnCancel)) {
            processOnCancel(effect, new ArrayList<AbstractCreatureInPlay>() {{
                add(creatureInPlay);
            }});
        }
        undoEffect(effect, creatureInPlay);
        effect.notifyEffectChangeListeners();
    }

    /**
     * Stamps the trigger on both in-progress objects before any work. Reapply-sensitive triggers
     * hand off to a decision, and the others are recalculated and executed at once. `initial`
     * tells the manager whether to use the behavior's initial targets.
     */
    private void runExecution(TriggerDelayType delayType, AppliedFeatureBehavior behavior, FeatureEffectTrigger trigger, boolean initial) {
        behavior.getFeatureBehaviorInProgress().setTrigger(trigger);
        behavior.getInProgress().setTrigger(trigger);
        if (checkReapplyDecisionRequired(trigger)) {
            accessDM().accessFeatureBehaviorManager().demandTriggeredDecision(behavior, trigger, initial, delayType);
        } else {
            accessDM().accessFeatureBehaviorManager().recalculateTriggeredEffects(behavior.getFeatureBehaviorInProgress(), trigger, initial, delayType);
            accessDM().accessFeatureBehaviorManager().executeTriggeredFeature(behavior.getFeatureBehaviorInProgress(), trigger, initial, delayType);
        }
        // An OnCancel run also fires the OnCancel child features of every matching effect.
        if (trigger.equals(FeatureEffectTrigger.OnCancel)) {
            runOnCancel(behavior.getFeatureBehaviorInProgress());
        }
        // Triggered targets are consumed by one run, so each caller assigns them again before the
        // next call.
        behavior.getFeatureBehaviorInProgress().clearTriggeredTargets();
    }

    public void runOnCancel(FeatureBehaviorInProgress inProgress) {
        // Records each effect as it starts, so the fallback loop does not repeat it. An effect
        // whose processOnCancel threw is already recorded and is not retried.
        Set<FeatureEffectInProgress> handled = new HashSet<>();
        try {
            // Reads the effects through the applied behavior's in-progress and compares each
            // effect's trigger with the one runExecution stamped.
            for (FeatureEffectInProgress effect : inProgress.getAppliedFeatureBehavior().getFeatureBehaviorInProgress().getEffectInProgresses()) {
                // Any exception in this loop, including one thrown by processOnCancel, continues
                // with the effect list held directly by inProgress, skipping effects already
                // handled.
                if (effect.getEffect().getTrigger().equals(inProgress.getTrigger())) {
                    handled.add(effect);
                    processOnCancel(inProgress.getAppliedFeatureBehavior(), effect.getEffect());
                }
            }
        } catch (Exception e) {
            // Exceptions thrown inside this fallback loop are not caught here.
            for (FeatureEffectInProgress effect : inProgress.getEffectInProgresses()) {
                if (!handled.contains(effect) && effect.getEffect().getTrigger().equals(inProgress.getTrigger())) {
                    processOnCancel(inProgress.getAppliedFeatureBehavior(), effect.getEffect());
                }
            }
        }
    }
}
