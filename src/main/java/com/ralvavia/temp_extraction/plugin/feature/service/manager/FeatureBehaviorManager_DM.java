/*
 * Game-master side of feature behaviors. A behavior in progress is calculated through the handler
 * launcher, then applied. Lasting (non-instant) results are registered as game effects, spent map
 * templates are removed, HP changes are animated, sounds are played, and logTheCarnage writes the
 * outcome to the game log. Triggered and template-triggered paths set the triggered targets first,
 * then recalculate or apply with initialTargets false, which steers logTheCarnage to
 * triggered-effect entries. Recalculation, cancellation and template-triggered execution end by
 * telling the game native that the population changed; calculate and the plain apply paths do not.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.manager;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerCancelCondition;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.EffectImpactHPDeltaDue;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureBehaviorManager_DM extends AbstractFeatureBehaviorManager {
    public FeatureBehaviorManager_DM(AbstractApp abstractApp) {
        super(abstractApp);
    }

    @Override
    public void silentApplyFeature(FeatureBehaviorInProgress inProgress) {
        // Calculation and silent application run together in one SwingSafe.runSafeWait call, in
        // this order: the behavior is calculated, then applied without a game-log entry.
        SwingSafe.runSafeWait(() -> {
            calculate(inProgress);
            executeSilent(inProgress);
        });
    }

    private DM accessDM() {
        // Casts the shared app to DM; if this manager is built with any other app type, every
        // DM-specific call fails with ClassCastException.
        return (DM) abstractApp;
    }

    @Override
    public void executeTriggeredFeature(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean initialTargets, TriggerDelayType delayType) {
        // With the verbose-dispatch preference on, the triggered targets are printed before and
        // after applyTrigger, so any change the handler makes to them can be compared.
        if(this.abstractApp.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
            LoggingManager.info(this.getClass(), "[executeTriggeredFeature] BEGIN handler " + this.handlerLauncher.getClass().toString());
            LoggingManager.info(this.getClass(), "[executeTriggeredFeature] TRIGGERED targets is " + inProgress.accessTriggeredTargetsUINS());
        }
        this.handlerLauncher.applyTrigger(inProgress, trigger, initialTargets,delayType);
        if(this.abstractApp.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
            LoggingManager.info(this.getClass(), "[executeTriggeredFeature] TRIGGERED targets is " + inProgress.accessTriggeredTargetsUINS());
            LoggingManager.info(this.getClass(), "[executeTriggeredFeature] END handler " + this.handlerLauncher.getClass().toString());
        }
        // The caller's initialTargets flag is passed through, so triggered runs (false) get
        // triggered-effect log entries while initial runs get the applied-feature entry.
        logTheCarnage(inProgress, initialTargets);
    }

    @Override
    public void forceCreatureRecalculation(AbstractCreatureInPlay creatureInPlay) {
        this.handlerLauncher.recalculateAfterCancel(creatureInPlay, false);
    }

    @Override
    public void cancelSilent(AbstractCreatureInPlay creatureModel, AppliedFeatureBehavior appliedFeatureBehavior) {
        super.cancelSilent(creatureModel, appliedFeatureBehavior);
        // The population change is announced only after the base cancel has finished.
        accessDM().accessGameNative().notifyPopulationChanged();
    }

    @Override
    public void executeFeature(FeatureBehaviorInProgress inProgress) {
        AppliedFeatureBehavior appliedFeatureBehavior = this.handlerLauncher.apply(inProgress);
        // Only non-instant usages are added to the game as effects; an instant usage is applied
        // without being registered.
        if (!inProgress.getBehavior().getFeatureUsage().isInstant()) accessDM().accessGameNative().addEffect(appliedFeatureBehavior);
        inProgress.accessTargets(this.abstractApp).forEach(i -> {
            accessDM().explainCreatureCondition(i);
            CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(i.getUIN());
            // The animation plays only when the creature's HP delta is non-zero and the feature's
            // effect deltas contain the "HP" key. The shown value is the negated delta, so an
            // hpDelta of 8 animates as -8 and one of -3 as 3.
            if (!(impactData.getHpDelta() == 0) && impactData.getEffectsDeltaFromFeature().containsKey("HP")) {
                MapAnimationFactory.playHPDelta(accessDM(), i.getUIN(), -impactData.getHpDelta());
            }
        });

        // Template clean-up runs after the targets are updated and before the sound, which is the
        // heal sound for a healing effect and the cast sound otherwise.
        removeTemplateIfNotUseDuration(inProgress);
        if (inProgress.getEffectInProgress().isHealing()) {
            (accessDM()).playSoundOnGMandPCs(D20Sound.ID.HEAL_DAMAGE.getId());
        } else {
            (accessDM()).playSoundOnGMandPCs(D20Sound.ID.CAST_SPELL.getId());
        }
        logTheCarnage(inProgress, true);
    }

    /**
     * Same steps as executeFeature, in the same order, except that nothing is written to the game
     * log afterwards.
     */
    private void executeSilent(FeatureBehaviorInProgress inProgress) {
        AppliedFeatureBehavior appliedFeatureBehavior = this.handlerLauncher.apply(inProgress);
        if (!inProgress.getBehavior().getFeatureUsage().isInstant()) accessDM().accessGameNative().addEffect(appliedFeatureBehavior);
        inProgress.accessTargets(this.abstractApp).forEach(i -> {
            accessDM().explainCreatureCondition(i);
            CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().get(i.getUIN());
            if (!(impactData.getHpDelta() == 0) && impactData.getEffectsDeltaFromFeature().containsKey("HP")) {
                MapAnimationFactory.playHPDelta(accessDM(), i.getUIN(), -impactData.getHpDelta());
            }
        });

        removeTemplateIfNotUseDuration(inProgress);
        if (inProgress.getEffectInProgress().isHealing()) {
            (accessDM()).playSoundOnGMandPCs(D20Sound.ID.HEAL_DAMAGE.getId());
        } else {
            (accessDM()).playSoundOnGMandPCs(D20Sound.ID.CAST_SPELL.getId());
        }
    }

    /**
     * Does nothing unless the usage is a template usage. An instant usage deletes every template
     * it placed; for example, with two templates, one marked useDuration, both are removed. A
     * lasting usage deletes only the templates not marked useDuration.
     */
    private void removeTemplateIfNotUseDuration(FeatureBehaviorInProgress inProgress) {
        if (inProgress.getBehavior().getFeatureUsage().isTemplate()) {
            // One instrument, bound to the DM's template commands, serves every deletion in the
            // loop.
            MapInstrument_Template _instrument = new MapInstrument_Template(this.accessDM(), this.accessDM().getTemplateCommands());
            for (MapTemplate template : inProgress.getTemplates()) {
                // templates of lasting features that use the duration stay on the map
                if (inProgress.getBehavior().getFeatureUsage().isInstant() || !template.isUseDuration()) {
                    _instrument.accessCommands().deleteTemplate(template);
                }
            }
        }
    }

    @Override
    public void calculate(FeatureBehaviorInProgress inProgress) {
        this.handlerLauncher.calculateBeforeApply(inProgress);
    }

    @Override
    public void recalculate(FeatureBehaviorInProgress inProgress) {
        this.handlerLauncher.recalculateBeforeApply(inProgress);
        // Unlike calculate, recalculation announces a population change once the handler is done.
        accessDM().accessGameNative().notifyPopulationChanged();
    }

    @Override
    public void recalculate(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay) {
        this.handlerLauncher.recalculateBeforeApply(inProgress, creatureInPlay);
        accessDM().accessGameNative().notifyPopulationChanged();
    }

    /**
     * Writes the result of a feature to the game log. First, each impact entry with a non-zero HP
     * delta counts as affected: the creature is looked up, its HP change animated, the damage
     * sound played per creature unless the effect heals, and its condition explained. Then one of
     * three branches does the logging: no affected creature; any effect with rolls or attack roll
     * results; or impact data without rolls. Each branch adds at most one applied-feature entry
     * for initial targets, or triggered entries only for effects that have triggered targets.
     */
    private void logTheCarnage(FeatureBehaviorInProgress inProgress, boolean initialTargets) {
        List<AbstractCreatureInPlay> affected = new ArrayList<>();
        Map<Long, CreaturesFeatureImpactData> impactDatas = inProgress.getImpactDataMap();

        for (Map.Entry<Long, CreaturesFeatureImpactData> entry : impactDatas.entrySet()) {
            // Here a non-zero HP delta alone makes a creature affected; unlike executeFeature, the
            // "HP" key in the effect deltas is not checked.
            if (entry.getValue().getHpDelta() != 0) {
                AbstractCreatureInPlay ctr = accessDM().accessCreature(entry.getKey());
                affected.add(ctr);
                MapAnimationFactory.playHPDelta(accessDM(), ctr.getUIN(), -entry.getValue().getHpDelta());
                if (!inProgress.getEffectInProgress().isHealing())
                    accessDM().playSoundOnGMandPCs(D20Sound.ID.DEAL_DAMAGE.getId());
                accessDM().explainCreatureCondition(ctr);
            }
        }

        // No creature's HP changed. The targets are still logged and sent, and the method returns
        // before the final send loop.
        if (affected.isEmpty()) {
            if (this.abstractApp.accessPreferences().accessBoolean("enableVerboseDispatchLogging") )
                System.out.println("we used a thing but have no targets.");
            DM _dm = accessDM();
            String color = _dm.accessDiceLAF().getDiceColor() == null || _dm.accessDiceLAF().getDiceColor().isEmpty() ? "blue" : _dm.accessDiceLAF().getDiceColor().substring(5);
            // Each target UIN of each effect is recorded once with a zero HP delta. The keys later
            // become the target list of the special ability in progress, so a creature targeted by
            // two effects appears once.
            Map<Long, EffectImpactHPDeltaDue> hpDeltas = new HashMap<>();
            ArrayList<GameLogEntry> entries = new ArrayList<>();
            for (FeatureEffectInProgress e : inProgress.getEffectInProgresses()) {
                if (e.getEffect() == null) continue;
                if (e.getTargetList() == null) continue;

                if (this.abstractApp.accessPreferences().accessBoolean("enableVerboseDispatchLogging") )
                    System.out.println(">>> targets found " + e.getTargetList().size());
                e.getTargetList().forEach(t -> {
                    hpDeltas.put(t, new EffectImpactHPDeltaDue(0));
                });
            }

            entries.forEach(e -> _dm.addToGameLog(e));
            // The dice sound plays even though no HP changed.
            _dm.playSoundOnGMandPCs(D20Sound.ID.DICE.getId());

            for (FeatureEffectInProgress e : inProgress.getEffectInProgresses()) {
                if (e.getEffect() == null) continue;
                // On a triggered run, each effect with triggered targets gets its own triggered
                // entry and the loop moves on; effects without triggered targets are skipped.
                if (!initialTargets) {
                    if ((e.getTriggeredTargetList() == null || e.getTriggeredTargetList().isEmpty()))
                        continue;

                    GameLogEntry entry = GameLogTokenFactory.buildAppliedTriggeredEffect(accessDM(), inProgress, e, affected, _dm.showRolls());
                    accessDM().addToGameLog(entry);
                    continue;
                } else {
                    // On an initial run, a special ability in progress is built for the caster
                    // with the collected targets. When the effect has special abilities, that
                    // ability's effect is used, and its save DC and type are overwritten from the
                    // usage's primary or secondary save, as the effect's useSave selects.
                    SpecialAbilityInProgress sai = new SpecialAbilityInProgress(inProgress.getCasterUIN(), inProgress.getName(), inProgress.getActionWord(), null, inProgress.getOwner());
                    List<AbstractCreatureInPlay> targets = new ArrayList<>();
                    if (!hpDeltas.isEmpty())
                        hpDeltas.keySet().forEach(uin -> targets.add(this.abstractApp.accessCreature(uin)));

                    sai.assignTargets(targets);
                    GameLogEntry entry = null;

                    if (e.getEffect().getSpecialAbilities() != null) {
                        sai.setEffect(e.getEffect().getSpecialAbilities().getSpecialAbilities().getEffect());
                        // Any useSave other than Primary or Secondary leaves the save settings of
                        // the ability's effect as they were.
                        if (e.getEffect().getUseSave().equals(FeatureEffectUseSave.Primary)) {
                            int saveDC = inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue();
                            sai.getEffect().setSaveDC(saveDC);
                            sai.getEffect().setSaveType(inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType());
                        }
                        if (e.getEffect().getUseSave().equals(FeatureEffectUseSave.Secondary)) {
                            sai.getEffect().setSaveDC(inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue());
                            sai.getEffect().setSaveType(inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType());
                        }
                    }

                    if (e.getEffect() != null) {
                        if (initialTargets) {
                            entry = GameLogTokenFactory.buildAppliedFeatureEffect(accessDM(), inProgress, affected, _dm.showRolls());
                            accessDM().addToGameLog(entry);
                        } else {
                            if (e.getTriggeredTargetList() == null || e.getTriggeredTargetList().isEmpty())
                                continue;

                            entry = GameLogTokenFactory.buildAppliedTriggeredEffect(accessDM(), inProgress, e, affected, _dm.showRolls());
                            accessDM().addToGameLog(entry);
                        }
                    }
                }
                // Reached only on an initial run, so only the first effect with a non-null effect
                // produces the applied-feature entry.
                break;
            }

            // With no affected creature, every target of the behavior is sent over the channels
            // instead; returning skips the send of affected creatures at the end.
            for (AbstractCreatureInPlay ctr : inProgress.accessTargets(accessDM()))
                accessDM().accessChannels().sendCreature((CreatureInPlay) ctr);
            return;
        }

        // Rolls or attack roll results on any single effect are enough to select the dice branch.
        boolean useRolls = false;
        for (FeatureEffectInProgress e : inProgress.getEffectInProgresses()) {
            if (e.getEffect().getRolls() == null && e.getEffect().getAttackRollResults() == null)
                continue;
            useRolls = true;
        }

        if (useRolls) {
            DM _dm = accessDM();
            // The dice colour falls back to "blue" when unset or empty. Otherwise its first five
            // characters are dropped, so the stored value must be at least five characters long or
            // substring throws.
            String color = _dm.accessDiceLAF().getDiceColor() == null || _dm.accessDiceLAF().getDiceColor().isEmpty() ? "blue" : _dm.accessDiceLAF().getDiceColor().substring(5);
            ArrayList<GameLogEntry> entries = new ArrayList<>();
            for (FeatureEffectInProgress e : inProgress.getEffectInProgresses()) {
                if (e.getEffect() == null) continue;
                if (e.getEffect().getRolls() == null) continue;

                // An initial run logs the caster's dice for each effect with rolls and a non-empty
                // target list. Otherwise, including an initial run whose target list is empty, the
                // dice are logged only when the effect has triggered targets.
                if (initialTargets && e.getTargetList() != null && !e.getTargetList().isEmpty()) {
                    entries.add(GameLogTokenFactory.buildDice(GameLogTokenFactory.buildCtr(this.abstractApp.accessCreature(inProgress.getCasterUIN())), e.getEffect().getRolls(), color, _dm.showRolls()));
                    continue;
                }
                if (e.getTriggeredTargetList() == null || e.getTriggeredTargetList().isEmpty())
                    continue;

                entries.add(GameLogTokenFactory.buildDice(GameLogTokenFactory.buildCtr(this.abstractApp.accessCreature(inProgress.getCasterUIN())), e.getEffect().getRolls(), color, _dm.showRolls()));
            }

            // All dice entries reach the log before the applied entry, followed by a single dice
            // sound.
            entries.forEach(e -> _dm.addToGameLog(e));

            _dm.playSoundOnGMandPCs(D20Sound.ID.DICE.getId());
            for (FeatureEffectInProgress e : inProgress.getEffectInProgresses()) {
                SpecialAbilityInProgress sai;
                if (e.getEffect().getSpecialAbilities() != null) {
                    sai = new SpecialAbilityInProgress(inProgress.getCasterUIN(), inProgress.getName(), inProgress.getActionWord(), null, inProgress.getOwner());
                    // Here the targets come from the applied feature behavior, not from the
                    // effects' target lists as in the other branches.
                    List<AbstractCreatureInPlay> targets = new ArrayList<>(inProgress.getAppliedFeatureBehavior().getTargets(this.abstractApp));

                    sai.assignTargets(targets);
                    sai.setEffect(e.getEffect().getSpecialAbilities().getSpecialAbilities().getEffect());

                    if (e.getEffect().getUseSave().equals(FeatureEffectUseSave.Primary)) {
                        int saveDC = inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue();
                        sai.getEffect().setSaveDC(saveDC);
                        sai.getEffect().setSaveType(inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType());
                    }
                    if (e.getEffect().getUseSave().equals(FeatureEffectUseSave.Secondary)) {
                        sai.getEffect().setSaveDC(inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue());
                        sai.getEffect().setSaveType(inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType());
                    }
                }

                if (e.getEffect() != null) {
                    if (e.getEffect().getRolls() != null) {
                        GameLogEntry entry;
                        if (initialTargets) {
                            entry = GameLogTokenFactory.buildAppliedFeatureEffect(accessDM(), inProgress, affected, _dm.showRolls());
                            accessDM().addToGameLog(entry);
                            // On an initial run, the first effect with rolls writes the one
                            // applied-feature entry and ends the loop; on a triggered run, each
                            // effect with rolls and triggered targets writes its own entry.
                            break;
                        } else {
                            if (e.getTriggeredTargetList() == null || e.getTriggeredTargetList().isEmpty())
                                continue;
                            entry = GameLogTokenFactory.buildAppliedTriggeredEffect(accessDM(), inProgress, e, affected, _dm.showRolls());
                            accessDM().addToGameLog(entry);
                        }
                    }
                }
            }
        } else if (!impactDatas.isEmpty()) {
            if (this.abstractApp.accessPreferences().accessBoolean("enableVerboseDispatchLogging") )
                System.out.println(">>> targets found but we're not doing dice things...");
            DM _dm = accessDM();
            String color = _dm.accessDiceLAF().getDiceColor() == null || _dm.accessDiceLAF().getDiceColor().isEmpty() ? "blue" : _dm.accessDiceLAF().getDiceColor().substring(5);
            Map<Long, EffectImpactHPDeltaDue> hpDeltas = new HashMap<>();
            ArrayList<GameLogEntry> entries = new ArrayList<>();
            for (FeatureEffectInProgress e : inProgress.getEffectInProgresses()) {
                if (e.getEffect() == null) continue;
                if (e.getTargetList() == null) continue;

                if (this.abstractApp.accessPreferences().accessBoolean("enableVerboseDispatchLogging") )
                    System.out.println(">>> targets found " + e.getTargetList().size());
                e.getTargetList().forEach(t -> {
                    hpDeltas.put(t, new EffectImpactHPDeltaDue(0));
                });
            }
            inProgress.getEffectInProgresses().get(0).getEffect().getActionValue().getValue();

            entries.forEach(e -> _dm.addToGameLog(e));

            _dm.playSoundOnGMandPCs(D20Sound.ID.DICE.getId());

            for (FeatureEffectInProgress e : inProgress.getEffectInProgresses()) {
                if (e.getEffect() == null) continue;

                // The initial run builds the ability, writes one applied-feature entry for the
                // first effect and breaks; the triggered run writes an entry for each effect with
                // triggered targets.
                if (initialTargets) {
                    SpecialAbilityInProgress sai = new SpecialAbilityInProgress(inProgress.getCasterUIN(), inProgress.getName(), inProgress.getActionWord(), null, inProgress.getOwner());
                    List<AbstractCreatureInPlay> targets = new ArrayList<>();
                    if (!hpDeltas.isEmpty())
                        hpDeltas.keySet().forEach(uin -> targets.add(this.abstractApp.accessCreature(uin)));

                    sai.assignTargets(targets);
                    GameLogEntry entry = null;

                    if (e.getEffect().getSpecialAbilities() != null) {
                        sai.setEffect(e.getEffect().getSpecialAbilities().getSpecialAbilities().getEffect());
                        if (e.getEffect().getUseSave().equals(FeatureEffectUseSave.Primary)) {
                            int saveDC = inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveDC().getValue();
                            sai.getEffect().setSaveDC(saveDC);
                            sai.getEffect().setSaveType(inProgress.getBehavior().getFeatureUsage().getPrimarySave().getSaveType());
                        }
                        if (e.getEffect().getUseSave().equals(FeatureEffectUseSave.Secondary)) {
                            sai.getEffect().setSaveDC(inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveDC().getValue());
                            sai.getEffect().setSaveType(inProgress.getBehavior().getFeatureUsage().getSecondarySave().getSaveType());
                        }
                    }

                    if (e.getEffect() != null) {
                        if (initialTargets) {
                            entry = GameLogTokenFactory.buildAppliedFeatureEffect(accessDM(), inProgress, affected, _dm.showRolls());
                            accessDM().addToGameLog(entry);
                        } else {
                            if (e.getTriggeredTargetList() == null || e.getTriggeredTargetList().isEmpty())
                                continue;

                            entry = GameLogTokenFactory.buildAppliedTriggeredEffect(accessDM(), inProgress, e, affected, _dm.showRolls());
                            accessDM().addToGameLog(entry);
                        }
                    }
                    break;
                } else {
                    if (e.getTriggeredTargetList() == null || e.getTriggeredTargetList().isEmpty())
                        continue;

                    GameLogEntry entry = GameLogTokenFactory.buildAppliedTriggeredEffect(accessDM(), inProgress, e, affected, _dm.showRolls());
                    accessDM().addToGameLog(entry);
                }
            }

        }
        // Only creatures whose HP changed are sent here; unaffected targets are not sent on these
        // paths.
        for (AbstractCreatureInPlay ctr : affected)
            accessDM().accessChannels().sendCreature((CreatureInPlay) ctr);

    }

    /**
     * Runs the condition-based cancel on the creature, recalculates that creature afterwards, then
     * announces the population change, in that order.
     */
    public void runCancelByCondition(TriggerCancelCondition cancelCondition, FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay) {
        this.handlerLauncher.runCancelByCondition(creatureInPlay, inProgress, cancelCondition);

        this.handlerLauncher.recalculateAfterCancel(creatureInPlay, false);
       accessDM().accessGameNative().notifyPopulationChanged();
    }

    /**
     * Works out the effects a map template triggered (e.g. OnEnter) for the creatures the
     * template found.
     */
    public void calculateTemplateTriggeredEffects(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger) {
        // The template's trigger targets, an array, become the triggered targets for this trigger;
        // the recalculation runs with initialTargets false and no delay.
        inProgress.assignTriggeredTargets(Arrays.asList(inProgress.accessTemplateTriggerTargets(this.abstractApp)), trigger);
        this.handlerLauncher.recalculateTrigger(inProgress, trigger, false, TriggerDelayType.NONE);
    }

    /**
     * Works the template-triggered effects out again from scratch, e.g. after the DM changed
     * a save.
     */
    public void recalculateTemplateTriggeredEffects(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger) {
        // Only effects bound to this trigger are flagged for total recalculation; the others keep
        // their flag.
        for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {
            if (effectInProgress.getEffect().getTrigger().equals(trigger)) {
                effectInProgress.getEffect().setTotalRecalculationRequired(true);
            }
        }
        calculateTemplateTriggeredEffects(inProgress, trigger);
        accessDM().accessGameNative().notifyPopulationChanged();
    }

    /**
     * Applies the template-triggered effects to the creatures the template found.
     */
    public void executeTemplateTriggeredFeatureEffects(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger) {
        // Targets are assigned again from the template's current trigger targets before applying.
        // Passing initialTargets false routes the logging to triggered entries.
        inProgress.assignTriggeredTargets(Arrays.asList(inProgress.accessTemplateTriggerTargets(this.abstractApp)), trigger);
        executeTriggeredFeature(inProgress, trigger, false, TriggerDelayType.NONE);
        accessDM().accessGameNative().notifyPopulationChanged();
    }
}
