/*
 * Resolves a FeatureBehavior for a feature, spell or child feature, deep-clones it into a
 * FeatureBehaviorInProgress through buildInProgress, and then either opens a
 * DecisionVC_ApplyFeature window or hands it to silentApplyFeature. Behaviors are looked up in the
 * app's feature behavior library or in the creature template's local container, and a default
 * behavior is built when none is found or the one found is disabled. Child features and special
 * abilities are spawned from a running parent, copying targets, pool, cost, duration, level,
 * caster and save data as FeatureToRunSettings asks. Triggered decisions are tracked per applied
 * behavior in awaitingDecision, so an identical request is not opened twice, and entries are
 * cleared when the window commits or discards. Subclasses supply the calculation, execution and
 * recalculation steps, and applyFeatureBehavior calls calculate before executeFeature.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.manager;

import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApplyFeature;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApplyTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.AttackDataHolder;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.ChildFeatureData;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureToRunSettings;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SavingThrowDataHolder;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.SpecialAbilitiesSettings;
import com.ralvavia.temp_extraction.plugin.handler.EffectHandlerLauncher;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreatureImpactedEffect;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.pc.PC;
import com.calsatro.lf.SwingSafe;
import com.calsatro.common.ObjectLibrary;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Subclasses supply calculate, recalculate, executeFeature, silentApplyFeature,
 * executeTriggeredFeature and forceCreatureRecalculation; everything else here is shared lookup,
 * cloning and decision-window plumbing.
 */
public abstract class AbstractFeatureBehaviorManager {

    /**
     * Used only by the trigger decision listener, and only when the enableVerboseDispatchLogging
     * preference is on.
     */
    private static final Logger logger = Logger.getLogger(AbstractFeatureBehaviorManager.class);

    /**
     * Every lookup goes through this app: game state, behavior library, preferences, role,
     * decision windows and the registered managers.
     */
    protected AbstractApp abstractApp;
    /**
     * Built once in the constructor from the same app; trigger recalculation and cancel handling
     * are delegated to it.
     */
    protected EffectHandlerLauncher handlerLauncher;

    /**
     * Pending triggered decisions per applied behavior; a key is added before its first entry and
     * removed by the decision listener once its list becomes empty, and lookups rely on
     * AppliedFeatureBehavior's own equals and hashCode.
     */
    protected Map<AppliedFeatureBehavior, ArrayList<AwaitQueueObj>> awaitingDecision;

    /**
     * One pending triggered decision; two entries are equal only when behavior, trigger,
     * initialTargets flag, delay type and the snapshot of triggered targets all match, so the same
     * trigger with a changed triggered-target set counts as a new request.
     */
    public class AwaitQueueObj implements Serializable {

        private AppliedFeatureBehavior appliedFeatureBehavior;
        private FeatureEffectTrigger trigger;
        private boolean initialTargets;
        private TriggerDelayType delayType;
        /**
         * Snapshot of the in-progress triggered target UINs taken at construction; set equality
         * ignores order and duplicates.
         */
        private Set<Long> triggeredTargets;

        public AwaitQueueObj(AppliedFeatureBehavior queuedBehavior, FeatureEffectTrigger queuedTrigger, boolean queuedInitialTargets, TriggerDelayType queuedDelayType) {
            this.appliedFeatureBehavior = queuedBehavior;
            this.trigger = queuedTrigger;
            this.initialTargets = queuedInitialTargets;
            this.delayType = queuedDelayType;
            // Copied into a new HashSet so later changes to the in-progress targets do not change
            // this entry's equality; the behavior must already hold an in-progress object.
            this.triggeredTargets = new HashSet<>(queuedBehavior.getFeatureBehaviorInProgress().accessTriggeredTargetsUINS());
        }

        public AppliedFeatureBehavior getBehavior() {
            return appliedFeatureBehavior;
        }

        public FeatureEffectTrigger getTrigger() {
            return trigger;
        }

        public boolean isInitialTargets() {
            return initialTargets;
        }

        public TriggerDelayType getDelayType() {
            return delayType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (o == null) {
                return false;
            }

            // Exact class comparison, so an instance of any subclass never equals an
            // AwaitQueueObj.
            if (o.getClass() != this.getClass()) {
                return false;
            }

            boolean equals = Boolean.TRUE;

            final AwaitQueueObj obj = (AwaitQueueObj) o;

            // Objects.equals treats two nulls as equal; the boolean flags are autoboxed for the
            // comparison.
            equals = Objects.equals(obj.getBehavior(), this.appliedFeatureBehavior)
                    && Objects.equals(obj.getTrigger(), this.getTrigger())
                    && Objects.equals(obj.isInitialTargets(), this.initialTargets)
                    && Objects.equals(obj.getDelayType(), this.delayType)
                    && Objects.equals(obj.triggeredTargets, this.triggeredTargets);

            return equals;
        }
    }

    /**
     * Each manager owns its own launcher and starts with no pending trigger decisions.
     */
    public AbstractFeatureBehaviorManager(AbstractApp abstractApp) {
        this.abstractApp = abstractApp;
        handlerLauncher = new EffectHandlerLauncher(abstractApp);
        awaitingDecision = new HashMap<>();
    }

    /**
     * Run silent cancel procedure. Usage demonstration for canceling by
     * provided FeatureTrigger[hierarchy]
     *
     * @param creatureModel
     * @param trigger
     */
    public void runSilentCancelProcedure(AbstractCreatureInPlay creatureModel, FeatureTrigger trigger) {
        // The creature's applied list must be an ArrayList for this cast; iterating a serialized
        // deep copy lets cancelSilent change the creature's list without disturbing this loop, but
        // each behavior handed on is therefore the copy, not the instance held in the list.
        final List<AppliedFeatureBehavior> quickCMEfix = (List<AppliedFeatureBehavior>) ObjectLibrary
                .deepCloneUsingSerialization((ArrayList<AppliedFeatureBehavior>) creatureModel.getAppliedFeatureBehaviorList());

        for (AppliedFeatureBehavior appliedFeatureBehavior : quickCMEfix) {
            // Only behaviors recorded with a parent trigger id are candidates;
            // runApplySilentProcedure sets that id on everything it applies, and behaviors without
            // one are skipped.
            if (appliedFeatureBehavior.getFeatureBehaviorInProgress()
                    .getParentTriggerId() != null) {

                // Matches behaviors that were applied by this trigger, comparing the stored id
                // with the trigger's id.
                if (appliedFeatureBehavior.getFeatureBehaviorInProgress()
                        .getParentTriggerId()
                        .equals(trigger.getId())) {

                    // Targets are reset to just this creature before undoing, so cancelSilent
                    // works only on the creature whose trigger fired.
                    appliedFeatureBehavior.getFeatureBehaviorInProgress()
                            .clearTargets();

                    // Double-brace initialization: an anonymous ArrayList subclass whose
                    // initializer adds the single creature UIN.
                    appliedFeatureBehavior.getFeatureBehaviorInProgress()
                            .assignTargetsUINS(new ArrayList<Long>() {
                                {
                                    add(creatureModel.getUIN());
                                }
                            });

                    // Each match is cancelled one at a time, synchronously, through cancelSilent.
                    cancelSilent(creatureModel, appliedFeatureBehavior);
                }
            }
        }
    }

    /**
     * Applies, with no decision window, every feature from the trigger's pools whose usage type
     * matches the equip state: ON_EQUIP pools when equipped, ON_UNEQUIP pools otherwise. The
     * return value is always false.
     */
    public boolean runApplySilentProcedure(AbstractCreatureInPlay creatureInPlay, FeatureTrigger featureTrigger) {
        // Registers the creature as a passive once; the contains check keeps a second trigger from
        // adding it again.
        if (!abstractApp.accessGame()
                .getPassives()
                .contains(creatureInPlay)) {
            abstractApp.accessGame()
                    .getPassives()
                    .add(creatureInPlay);
        }

        // The equipped flag picks which pools run; pools of any other usage type are ignored in
        // both branches.
        if (featureTrigger.isEquipped()) {
            for (Pool source : featureTrigger.getPools()) {
                if (source.getUsageType()
                        .equals(PoolUsageTypes.ON_EQUIP)) {

                    for (Feature feature : source.getFeatures()) {

                        FeatureBehavior behavior = null;

                        // The pool decides where the behavior comes from: the shared library, or
                        // the creature template's local container.
                        if (source.isFetchFeaturesFromLibrary()) {
                            behavior = abstractApp.accessFeatureBehaviorLibrary()
                                    .findBehaviorForFeature(feature);

                        } else {
                            behavior = creatureInPlay.getTemplate()
                                    .getLocalBehaviorsContainer()
                                    .findBehavoirForFeture(feature);

                        }


                        // A missing or disabled behavior is replaced by a default behavior bound
                        // to this feature, so every feature in the pool still produces an
                        // in-progress.
                        if (behavior == null || !behavior.isEnabled()) {
                            behavior = abstractApp.accessFeatureBehaviorLibrary()
                                    .buildDefaultBehavior();
                            behavior.setFeature(feature);

                        }

                        // Working on a serialized copy keeps the duration change below off the
                        // looked-up behavior.
                        FeatureBehavior toUse = (FeatureBehavior) ObjectLibrary
                                .deepCloneUsingSerialization(behavior);

                        // On equip, an instant feature gets the rules' infinite duration mode
                        // instead; a non-instant feature keeps its own mode.
                        if (toUse.getFeatureUsage()
                                .isInstant()) {
                            String infinite = "instant";

                            // If the rules lookup throws, the fallback value "instant" is kept and
                            // the error is ignored.
                            try {
                                infinite = (String) Rules.getInstance()
                                        .getFieldValue("Rules.Duration.INFINITE");
                            } catch (Exception e1) {
                                //we dont care
                            }

                            toUse.getFeatureUsage()
                                    .setDurationMode(infinite);


                        }

                        // The name comes from the looked-up behavior, while the in-progress holds
                        // the modified copy.
                        FeatureBehaviorInProgress inProgress = new FeatureBehaviorInProgress(creatureInPlay.getUIN(),
                                behavior.getName(),
                                toUse,
                                abstractApp.accessRole());

                        // The only target is the creature that owns the trigger.
                        inProgress.assignTargetsUINS(new ArrayList<Long>() {{
                            add(creatureInPlay.getUIN());
                        }});

                        // Recording the trigger id is what lets runSilentCancelProcedure find and
                        // cancel this behavior later.
                        inProgress.setParentTriggerId(featureTrigger.getId());

                        // Pool and equipped flag are stored so later processing knows which pool
                        // and which equip state produced the behavior.
                        inProgress.setSourcePool(source);
                        inProgress.setEquipped(true);

                        // Applied through the app's registered manager rather than through this
                        // instance directly.
                        abstractApp.accessFeatureBehaviorManager()
                                .silentApplyFeature(inProgress);

                    }
                }
            }
        } else {
            // Unequip branch: same lookup and fallback as the equip branch, but over ON_UNEQUIP
            // pools.
            for (Pool source : featureTrigger.getPools()) {
                if (source.getUsageType()
                        .equals(PoolUsageTypes.ON_UNEQUIP)) {

                    for (Feature feature : source.getFeatures()) {
                        FeatureBehavior behavior = null;
                        if (source.isFetchFeaturesFromLibrary()) {
                            behavior = abstractApp.accessFeatureBehaviorLibrary()
                                    .findBehaviorForFeature(feature);
                        } else {
                            behavior = creatureInPlay.getTemplate()
                                    .getLocalBehaviorsContainer()
                                    .findBehavoirForFeture(feature);
                        }

                        if (behavior == null || !behavior.isEnabled()) {
                            behavior = abstractApp.accessFeatureBehaviorLibrary()
                                    .buildDefaultBehavior();
                            behavior.setFeature(feature);

                        }

                        FeatureBehavior toUse = (FeatureBehavior) ObjectLibrary
                                .deepCloneUsingSerialization(behavior);

                        // Inverted test compared with the equip branch: here a non-instant feature
                        // is forced to the literal "instant" mode, and an instant one keeps its
                        // mode, so every unequip feature ends up instant.
                        if (!toUse.getFeatureUsage()
                                .isInstant()) {
                            String infinite = "instant";

                            toUse.getFeatureUsage()
                                    .setDurationMode(infinite);
                        }

                        FeatureBehaviorInProgress inProgress = new FeatureBehaviorInProgress(creatureInPlay.getUIN(),
                                behavior.getName(),
                                toUse,
                                abstractApp.accessRole());

                        inProgress.assignTargetsUINS(new ArrayList<Long>() {{
                            add(creatureInPlay.getUIN());
                        }});

                        inProgress.setParentTriggerId(featureTrigger.getId());

                        inProgress.setSourcePool(source);
                        // Marked as unequipped so the in-progress records which equip state
                        // produced it.
                        inProgress.setEquipped(false);

                        abstractApp.accessFeatureBehaviorManager()
                                .silentApplyFeature(inProgress);

                    }
                }
            }
        }

        return false;
    }

    /**
     * Feature applying should go in a following sequence: Demand decision ->
     * Execute feature -> Recalculate target
     *
     * @param inProgress
     */
    public abstract void executeFeature(FeatureBehaviorInProgress inProgress);

    /**
     * This should replace {@link #executeFeature(FeatureBehaviorInProgress)}
     * for apply that do not have a decision window. Feature applying should go
     * in a following sequence: NO Demand decision -> Execute feature ->
     * Recalculate target
     *
     * @param inProgress
     */
    public abstract void silentApplyFeature(FeatureBehaviorInProgress inProgress);

    /**
     * This will open a decision window in which you are able to decide what
     * targets would you like your feature to hit. After that you can commit and
     * end up with a FeatureBehaviorInProgress that can be implemented or
     * dispatched or...
     *
     * @param feature
     * @param source
     * @return
     */
    public boolean demandApplyFeatureDecision(AbstractCreatureInPlay creatureInPlay, Feature feature,
                                              FeatureTrigger featureTrigger, Pool source) {
        // Lookup mirrors runApplySilentProcedure: library or the creature's local container,
        // depending on the pool.
        FeatureBehavior behavior = null;
        if (source.isFetchFeaturesFromLibrary()) {
            behavior = abstractApp.accessFeatureBehaviorLibrary()
                    .findBehaviorForFeature(feature);
        } else {
            behavior = creatureInPlay.getTemplate()
                    .getLocalBehaviorsContainer()
                    .findBehavoirForFeture(feature);
        }

        // The fallback default is first bound to a new Feature named after the trigger, and the
        // given feature replaces it unless its name equals the behavior's name ignoring case.
        if (behavior == null || !behavior.isEnabled()) {
            behavior = abstractApp.accessFeatureBehaviorLibrary()
                    .buildDefaultBehavior();
            behavior.setFeature(new Feature(featureTrigger.getName()));

            if (!feature.getFeatureName()
                    .equalsIgnoreCase(behavior.getName())) {
                behavior.setFeature(feature);
            }

        }

        // The literal "None" means the pool casts as no class; the pool's cast-as class must not
        // be null here. Otherwise the usage is marked as cast by that class, at the feature's
        // level.
        if (!source.getCastAsClass()
                .equals("None")) {
            // These values are set before buildInProgress clones the behavior, so the in-progress
            // copy carries them.
            behavior.getFeatureUsage()
                    .getSpellDataHolder()
                    .setSpellcastingClassName(source.getCastAsClass());

            behavior.getFeatureUsage()
                    .getSpellDataHolder()
                    .setSpellLevel(behavior.getFeature()
                            .getLevel());

            behavior.getFeatureUsage()
                    .getSpellDataHolder()
                    .setCastAs(true);
        }

        // An exhausted pool blocks the request only when the autoStopFeatureUsage preference is
        // on; with it off, the window opens even if canUseFeature is false.
        if (!source.canUseFeature(behavior.getFeature()) && abstractApp.accessPreferences()
                .accessBoolean("autoStopFeatureUsage")) {
            D20LF.Dlg.showInfo(Rules.getInstance()
                    .getAbstractApp()
                    .accessTabletop(), "Pool is exhausted!");
            // Returns false after the info dialog, and no in-progress is built.
            return false;
        }

        // The pool is kept on the in-progress so the apply step can charge it.
        FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp, creatureInPlay.getUIN(), behavior, source);

        // Opened with review set to false; true is returned once the window is requested, not once
        // the feature is applied.
        abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));

        return true;
    }

    /**
     * This will dispatch a decision window capable of applying a feature.
     *
     * @param inProgress
     * @return
     */
    public boolean demandApplyFeatureDecision(FeatureBehaviorInProgress inProgress, boolean review) {
        // Reuses an already built in-progress; the review flag is passed straight to the window.
        DecisionVC_ApplyFeature decision = new DecisionVC_ApplyFeature(abstractApp, inProgress, review);

        abstractApp.demandDecision(decision);

        return true;
    }

    /**
     * Creates new feature as GM, cast by the DM creature (or a blank creature
     * outside the DM app), and opens the apply decision for it.
     */
    public void createFeatureAsGm() {
        // A default behavior of type "Feature", not bound to any existing feature.
        FeatureBehavior behavior = abstractApp.accessFeatureBehaviorLibrary()
                .buildDefaultBehavior("Feature");

        //resolve Creature model of DM
        CreatureInPlay creatureInPlay;
        // In the DM app the DM's own creature is the caster; any other app uses a blank creature
        // from a new template with UIN 0.
        if (abstractApp instanceof DM) {
            creatureInPlay = (CreatureInPlay) ((DM) abstractApp).accessDMCreature();
        } else {
            CreatureTemplate template = new CreatureTemplate();

            creatureInPlay = new CreatureInPlay(template);
            creatureInPlay.setUIN(0L);
        }

        // No pool is attached, so the new feature is not tied to any pool.
        FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp, creatureInPlay.getUIN(), behavior, null);

        abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));

    }

    //TODO should behavior in progress override this method somehow?
    public void runSpecialAbility(FeatureBehaviorInProgress parent, SpecialAbility child,
                                  SpecialAbilitiesSettings settings) {
        System.out.println("[runSpecialAbility] NOT IMPLEMENTED");
    }

    /**
     * Turns a parent effect into a special ability: the view controller only assembles the
     * in-progress, copying name, duration, targets and save or attack data, and the result goes
     * straight to useSpecialAbility without a decision window being requested here.
     */
    public void runSpecialAbility(FeatureEffectInProgress parent, SpecialAbility child,
                                  SpecialAbilitiesSettings settings) {

        // The owning behavior in progress gives the name, duration, caster, targets and per-target
        // impact data used below.
        FeatureBehaviorInProgress behavior = parent.getFeatureBehaviorInProgress();
        // The passed SpecialAbility is changed in place and takes the parent feature's name.
        child.setName(behavior.getName());

        // With any positive parent duration, the ability's own effect is set to one round before
        // the view controller is built; the final duration is set on the controller's effect
        // below.
        if (behavior.getCalculatedDuration() > 0) {
            child.getEffect()
                    .setDuration(1);
            child.getEffect()
                    .setDurationMode("round(s)");

        }

        // The caster is the parent in-progress caster, so the ability is attributed to the
        // creature that used the feature.
        DecisionVC_UseSpecialAbility vc = DecisionVC_UseSpecialAbility.buildSpecialAbility(abstractApp,
                parent.getFeatureBehaviorInProgress()
                        .getCasterUIN(),
                child);

        // Targets are copied from the parent behavior into a new list.
        vc.assignTargets(new ArrayList<>(behavior.accessTargets(abstractApp)));

        // Fills the descriptions for SA related to features.
        if (behavior.getCalculatedDuration() > 0) {

            System.out.println("[D] Duration in round(s) is " + behavior.getCalculatedDuration());

            vc.accessEffect()
                    .setDurationMode("round(s)");

            // With a trigger of None the effect is persistent and lasts the whole calculated
            // duration: a parent named Aura with 5 rounds gives "Aura: Persistent Effect" for 5
            // rounds. Any other trigger gives a one-round effect named after the feature and the
            // trigger.
            if (parent.getEffect()
                    .getTrigger()
                    .getName()
                    .equals(FeatureEffectTrigger.None.getName())) {
                System.out.println("[D] Duration in round(s) is " + behavior.getCalculatedDuration());
                vc.accessEffect()
                        .setDuration(behavior.getCalculatedDuration());
                vc.accessEffect()
                        .setName(parent.getFeatureBehaviorInProgress()
                                .getName() + ": Persistent Effect");
                vc.accessInProgress()
                        .setDisplayName(vc.accessEffect()
                                .getName());
                vc.accessEffectModifiers()
                        .setDescription("Generated by feature: " + parent.getFeatureBehaviorInProgress()
                                .getName());

            } else {
                System.out.println("[D] Duration in round(s) is " + behavior.getCalculatedDuration());


                vc.accessEffect()
                        .setDuration(1);
                vc.accessEffect()
                        .setName(parent.getFeatureBehaviorInProgress()
                                .getName() + ": " + parent.getEffect()
                                .getTrigger()
                                .getName() + " Triggered Effect");
                vc.accessInProgress()
                        .setDisplayName(vc.accessEffect()
                                .getName());
                vc.accessEffectModifiers()
                        .setDescription("Generated by feature: " + parent.getFeatureBehaviorInProgress()
                                .getName());
            }
        }

        // Handles the save DC for the special ability.
        if (parent.getEffect()
                .isEffectUseSave()) {

            // The use-save name is compared ignoring case with "Primary" and "Secondary"; any
            // other name takes the attack branch.
            if (parent.getEffect()
                    .getUseSave()
                    .getName()
                    .equalsIgnoreCase("Primary")) {
                System.out.println("[P] SA using " + parent.getEffect()
                        .getUseSave()
                        .getName());

                System.out.println("[P] DC is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getPrimarySave()
                        .getSaveDC());
                // The DC, save type and save result all come from the primary save holder of the
                // parent behavior's usage.
                vc.accessEffect()
                        .setSaveDC(parent.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getPrimarySave()
                                .getSaveDC()
                                .getValue());

                System.out.println("[P] Type is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getPrimarySave()
                        .getSaveType());
                vc.accessEffect()
                        .setSaveType(parent.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getPrimarySave()
                                .getSaveType());

                System.out.println("[P] Result is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getPrimarySave()
                        .getSaveResult());
                vc.accessEffect()
                        .setSaveResult(parent.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getPrimarySave()
                                .getSaveResult());

                // Assigns each target's primary save result to the SA.
                for (int i = 0; i < vc.accessTargets().length; i++) {

                    System.out.println("[P] Save roll is " + (parent.getFeatureBehaviorInProgress()
                            .getImpactDataMap()
                            .get(vc.accessTargets()[i].getUIN()))
                            .getPrimarySaveResultValue());
                    // Each target's rolled primary save is read from the parent's impact data by
                    // UIN, so every target must already have an impact entry or this lookup fails.
                    vc.assignSave(vc.accessTargets()[i].getUIN(),
                            (parent.getFeatureBehaviorInProgress()
                                    .getImpactDataMap()
                                    .get(vc.accessTargets()[i].getUIN()))
                                    .getPrimarySaveResultValue());

                }

            } else if (parent.getEffect()
                    .getUseSave()
                    .getName()
                    .equalsIgnoreCase("Secondary")) {
                System.out.println("[S] SA using " + parent.getEffect()
                        .getUseSave()
                        .getName());

                System.out.println("[S] DC is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getSecondarySave()
                        .getSaveDC());
                // Same copy as the primary branch, taken from the secondary save holder instead.
                vc.accessEffect()
                        .setSaveDC(parent.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getSecondarySave()
                                .getSaveDC()
                                .getValue());

                System.out.println("[S] Type is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getSecondarySave()
                        .getSaveType());
                vc.accessEffect()
                        .setSaveType(parent.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getSecondarySave()
                                .getSaveType());

                System.out.println("[S] Result is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getSecondarySave()
                        .getSaveResult());
                vc.accessEffect()
                        .setSaveResult(parent.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getSecondarySave()
                                .getSaveResult());

                // Assigns each target's secondary save result to the SA.
                for (int i = 0; i < vc.accessTargets().length; i++) {

                    System.out.println("[S] Save roll is " + (parent.getFeatureBehaviorInProgress()
                            .getImpactDataMap()
                            .get(vc.accessTargets()[i].getUIN()))
                            .getSecondarySaveResultValue());
                    // Per-target secondary save values come from the parent's impact data, so
                    // again each target needs an entry.
                    vc.assignSave(vc.accessTargets()[i].getUIN(),
                            (parent.getFeatureBehaviorInProgress()
                                    .getImpactDataMap()
                                    .get(vc.accessTargets()[i].getUIN()))
                                    .getSecondarySaveResultValue());

                }

            } else {
                System.out.println("[A] SA using " + parent.getEffect()
                        .getUseSave()
                        .getName());

                System.out.println("[A]  is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getAttackDataHolder()
                        .getAttackBonus()
                        .getValue());
                // The attack branch puts the attack bonus value into the ability's save DC field;
                // throw type and result type are only printed.
                vc.accessEffect()
                        .setSaveDC(parent.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getAttackDataHolder()
                                .getAttackBonus()
                                .getValue());

                System.out.println("[A] Type is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getAttackDataHolder()
                        .getThrowType());

                System.out.println("[A] Result Type is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getAttackDataHolder()
                        .getResultType());

                System.out.println("[A] Result Type is " + parent.getFeatureBehaviorInProgress()
                        .getBehavior()
                        .getFeatureUsage()
                        .getAttackDataHolder());

                // Attacks are not rolled here; the attack data is only logged.
                for (int i = 0; i < vc.accessTargets().length; i++) {

                    System.out.println("[A] Calculated Attack roll is " + parent.getFeatureBehaviorInProgress()
                            .getBehavior()
                            .getFeatureUsage()
                            .getAttackDataHolder()
                            .getCalclulatedAttack());

                    System.out.println("[A] Rolled Attack is " + parent.getFeatureBehaviorInProgress()
                            .getBehavior()
                            .getFeatureUsage()
                            .getAttackDataHolder()
                            .getRolledAttack());

                    parent.getFeatureBehaviorInProgress()
                            .getBehavior()
                            .getFeatureUsage()
                            .getAttackDataHolder()
                            .getCalclulatedAttack()
                            .intValue();
                }

            }

        }

        // Use the special ability.
        abstractApp.useSpecialAbility(vc.accessInProgress());

    }

    /**
     * Child of an effect: the pool is taken from the parent when settings ask for it, inheritance
     * is applied with the effect available, and the child opens its own apply window. The settings
     * must not be null here.
     */
    public void runChildFeature(FeatureEffectInProgress parent, Feature child, FeatureToRunSettings settings) {
        FeatureBehavior behavior = prepareBehavior(child);

        Pool source = null;

        if (settings.isUseParentPoolSettings()) {
            // The parent's pool is read through the effect's owning in-progress.
            source = parent.getFeatureBehaviorInProgress()
                    .getSourcePool();
        }

        FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp,
                parent.getFeatureBehaviorInProgress()
                        .getCasterUIN(),
                behavior,
                source);

        // The effect's owning in-progress is passed as the parent, with the effect itself, so
        // effect-level targets and saves can be inherited.
        processInheritanceSettings(parent.getFeatureBehaviorInProgress(), parent, settings, inProgress);
        abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));

    }

    /**
     * Child of a whole behavior: same flow, but with no effect, so only behavior-level data is
     * inherited and the saving-throw copy is skipped.
     */
    public void runChildFeature(FeatureBehaviorInProgress parent, Feature child, FeatureToRunSettings settings) {
        FeatureBehavior behavior = prepareBehavior(child);

        Pool source = null;

        if (settings.isUseParentPoolSettings()) {
            source = parent.getSourcePool();
        }

        FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp, parent.getCasterUIN(), behavior, source);

        // No effect is passed, so ChildFeatureData is built from the behavior and saves are not
        // inherited.
        processInheritanceSettings(parent, null, settings, inProgress);
        abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));

    }

    /**
     * Takes the first library match for the child; with no match, a default of the child's feature
     * type is used, and a disabled result is replaced by a "Spell" default bound to the child.
     */
    private FeatureBehavior prepareBehavior(Feature child) {
        List<FeatureBehavior> behaviors = abstractApp.accessFeatureBehaviorLibrary()
                .findBehaviorsForFeature(child);

        FeatureBehavior behavior;
        if (behaviors.isEmpty()) {
            behavior = abstractApp.accessFeatureBehaviorLibrary()
                    .buildDefaultBehavior(child.getFeatureType());
            behavior.setFeature(child);
        } else {
            behavior = behaviors.get(0);
        }

        // This check also covers a freshly built default, so a disabled default of the child's
        // type still falls through to the "Spell" default.
        if (!behavior.isEnabled()) {
            behavior = abstractApp.accessFeatureBehaviorLibrary()
                    .buildDefaultBehavior("Spell");
            behavior.setFeature(child);
        }

        return behavior;
    }

    /**
     * Copies parent data into the child in-progress according to the settings flags; the order
     * matters because later steps overwrite earlier ones, for example cost.
     */
    private void processInheritanceSettings(FeatureBehaviorInProgress parent, FeatureEffectInProgress effectInProgress,
                                            FeatureToRunSettings settings, FeatureBehaviorInProgress inProgress) {

        ChildFeatureData childFeatureData;

        // The child data record is built from the effect when one is given, otherwise from the
        // parent behavior.
        if (effectInProgress != null) {
            childFeatureData = new ChildFeatureData(effectInProgress, settings);
        } else {
            childFeatureData = new ChildFeatureData(parent, settings);
        }

        inProgress.setChildFeatureData(childFeatureData);

        // With null settings only the child data record is attached and nothing is inherited.
        if (settings != null) {
            if (settings.isUseParentTargets()) {
                if (effectInProgress != null) {
                    // Targets come from the effect's own target list when there is an effect,
                    // otherwise from the parent's target UINs.
                    inProgress.assignTargetsUINS(effectInProgress.getTargetList());
                } else {
                    inProgress.assignTargetsUINS(parent.accessTargetsUINS());
                }
            }

            if (settings.isUseParentPoolSettings()) {
                inProgress.setSourcePool(parent.getSourcePool());
            }

            // The child's feature cost is set to the parent feature's cost.
            if (settings.isUseParentCost()) {
                inProgress.getBehavior()
                        .getFeature()
                        .setCost(parent.getBehavior()
                                .getFeature()
                                .getCost());

                if (parent.getSourcePool() != null) {
                    parent.getSourcePool()
                            .findCost(parent.getBehavior()
                                    .getFeature());
                }
            }

            // The remaining rounds and duration mode are copied only from a non-instant source.
            // When no applied feature matches the parent's id, the parent in-progress is used,
            // and the rounds mode comes from the rules, falling back to "round(s)".
            if (settings.isUseParentDuration()) {
                // The live applied copy is preferred, because its remaining rounds reflect play;
                // it is looked up by the parent in-progress id.
                AppliedFeatureBehavior parentApplied = abstractApp.accessGame()
                        .accessAppliedFeatureByInProgressId(parent.getId());

                // Not applied yet: the parent in-progress's remaining rounds are used, and the
                // mode comes from the rules' rounds value, or "round(s)" if that lookup throws.
                if (parentApplied == null) {
                    if (!parent.getBehavior()
                            .getFeatureUsage()
                            .isInstant()) {

                        inProgress.getBehavior()
                                .getFeatureUsage()
                                .setDuration(parent.getRoundsRemaining());

                        try {
                            inProgress.getBehavior()
                                    .getFeatureUsage()
                                    .setDurationMode((String) Rules.getInstance()
                                            .getFieldValue("Rules.Duration.ROUNDS"));
                        } catch (Exception e) {
                            inProgress.getBehavior()
                                    .getFeatureUsage()
                                    .setDurationMode("round(s)");
                        }

                        inProgress.setCalculatedDuration(parent.getRoundsRemaining());
                    }

                } else {
                    // Applied parent: remaining rounds and duration mode come from the applied
                    // copy, so a parent with 3 rounds left gives the child a 3-round duration in
                    // the parent's mode.
                    if (!parentApplied.getFeatureBehaviorInProgress()
                            .getBehavior()
                            .getFeatureUsage()
                            .isInstant()) {

                        inProgress.getBehavior()
                                .getFeatureUsage()
                                .setDuration(parentApplied.getRoundsRemaining());

                        inProgress.getBehavior()
                                .getFeatureUsage()
                                .setDurationMode(parentApplied.getFeatureBehaviorInProgress()
                                        .getBehavior()
                                        .getFeatureUsage()
                                        .getDurationMode());

                        // The calculated duration is set as well as the usage duration, so the
                        // child needs no recalculation to know its length.
                        inProgress.setCalculatedDuration(parentApplied.getRoundsRemaining());
                    }
                }

            }

            // The child's feature level is set to the parent feature's level.
            if (settings.isUseParentLevel()) {
                inProgress.getBehavior()
                        .getFeature()
                        .setLevel(parent.getBehavior()
                                .getFeature()
                                .getLevel());
            }

            // Runs after the cost inheritance, so a child that does not debit the parent pool
            // costs 0 even when the parent cost was copied: a copied cost of 2 becomes 0.
            if (!settings.isDebitParentPool()) {
                inProgress.getBehavior()
                        .getFeature()
                        .setCost(0);
            }

            if (settings.isUseParentClassLevel()) {

                if (abstractApp.accessPreferences()
                        .accessBoolean("enableVerboseDispatchLogging")) {
                    System.out.println("[info] setting caster UIN to " + parent.getCasterUIN());
                }
                // Owner and caster come from the parent, so class-level-based values for the child
                // are worked out for the parent's caster.
                inProgress.setOwner(parent.getOwner());
                inProgress.setCasterUIN(parent.getCasterUIN());
                if (effectInProgress != null) {
                    effectInProgress.getFeatureBehaviorInProgress()
                            .setCasterUIN(parent.getCasterUIN());
                }
            }

            // Save inheritance needs an effect parent and a child that has targets; the primary
            // save, secondary save and attack data are deep-cloned so later changes to the child
            // never reach the parent.
            if (settings.isUseParentSavingThrow() && inProgress.hasTargets(true) && effectInProgress != null) {
                inProgress.getBehavior()
                        .getFeatureUsage()
                        .setPrimarySave((SavingThrowDataHolder) ObjectLibrary.deepCloneUsingSerialization(effectInProgress.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getPrimarySave()));
                inProgress.getBehavior()
                        .getFeatureUsage()
                        .setSecondarySave((SavingThrowDataHolder) ObjectLibrary.deepCloneUsingSerialization(effectInProgress.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getSecondarySave()));
                inProgress.getBehavior()
                        .getFeatureUsage()
                        .setAttackDataHolder((AttackDataHolder) ObjectLibrary.deepCloneUsingSerialization(effectInProgress.getFeatureBehaviorInProgress()
                                .getBehavior()
                                .getFeatureUsage()
                                .getAttackDataHolder()));

                // Makes sure the child has impact entries before the loop writes into them.
                EffectHandlerLauncher.initImpactDataIfNotExist(inProgress, true);

                for (FeatureEffectInProgress newEffect : inProgress.getEffectInProgresses()) {
                    for (Long creatureInPlay : inProgress.accessTargetsUINS()) {
                        // For each child effect and target, the parent's impact record for the
                        // parent effect's processing id is found; each child target must have such
                        // a record in the parent's map.
                        CreatureImpactedEffect originalImpacterd = (effectInProgress.getFeatureBehaviorInProgress()
                                .getImpactDataMap()
                                .get(creatureInPlay))
                                .getEffectsImpacted()
                                .get(effectInProgress.getEffect()
                                        .getProcessingId());

                        CreatureImpactedEffect childImpactedEffect = (CreatureImpactedEffect) ObjectLibrary
                                .deepCloneUsingSerialization(originalImpacterd);

                        // The cloned record is flagged as already calculated and as a forced
                        // save-or-fail, so the child carries the parent's save outcome under its
                        // own effect processing id.
                        childImpactedEffect.setSaveCalculationPerformed(true);
                        childImpactedEffect.setForcedSaveOrFail(true);

                        (inProgress.getImpactDataMap()
                                .get(creatureInPlay))
                                .getEffectsImpacted()
                                .put(newEffect.getEffect()
                                                .getProcessingId(),
                                        childImpactedEffect);
                    }
                }
            }
        }
    }

    /**
     * Looks up the spell's behavior by feature first, then by feature name. With no match, or a
     * disabled one, it uses a "Spell" default bound to the spell, which "casts" as a spell cast
     * does.
     */
    public boolean demandApplySpellDecision(SpellBeingCast spellBeingCast) {
        // A list lookup by feature comes first; the name lookup runs only when the first returns
        // nothing.
        List<FeatureBehavior> behaviors = abstractApp.accessFeatureBehaviorLibrary()
                .findBehaviorsForFeature(spellBeingCast.accessSpell());

        if (behaviors.isEmpty()) {
            behaviors = abstractApp.accessFeatureBehaviorLibrary()
                    .findBehaviorForFeatureByName(spellBeingCast.accessSpell()
                            .getFeatureName());
        }

        FeatureBehavior behavior;

        // The default built for an empty result does not get the "casts" action word; only the
        // disabled-behavior default below does.
        if (behaviors.isEmpty()) {
            behavior = abstractApp.accessFeatureBehaviorLibrary()
                    .buildDefaultBehavior("Spell");
            behavior.setFeature(spellBeingCast.accessSpell());
        } else {
            behavior = behaviors.get(0);
        }

        if (!behavior.isEnabled()) {
            behavior = abstractApp.accessFeatureBehaviorLibrary()
                    .buildDefaultBehavior("Spell");
            behavior.setFeature(spellBeingCast.accessSpell());
            behavior.getFeatureUsage().setActionWord("casts");
        }

        // Level, spellcasting class and spell level are taken from the spell being cast, whichever
        // behavior was chosen.
        behavior.getFeature()
                .setLevel(spellBeingCast.accessSpell()
                        .getLevel());

        behavior.getFeatureUsage()
                .getSpellDataHolder()
                .setSpellcastingClassName(spellBeingCast.accessCreatureClass());

        behavior.getFeatureUsage()
                .getSpellDataHolder()
                .setSpellLevel(spellBeingCast.accessSpell()
                        .accessLevel());

        // No pool is attached; the caster is the spell's caster UIN.
        FeatureBehaviorInProgress inProgress = buildInProgress(abstractApp,
                spellBeingCast.accessCasterUIN(),
                behavior,
                null);

        abstractApp.demandDecision(new DecisionVC_ApplyFeature(abstractApp, inProgress, false));

        return true;
    }

    /**
     * Serialized deep copy, so edits made in the trigger window act on a copy and not on the
     * applied behavior.
     */
    private static AppliedFeatureBehavior makeClone(AppliedFeatureBehavior appliedFeatureBehavior, FeatureEffectTrigger trigger) {
        final AppliedFeatureBehavior clone = (AppliedFeatureBehavior) ObjectLibrary
                .deepCloneUsingSerialization(appliedFeatureBehavior);

        return clone;
    }

    /**
     * Opens a trigger window on a copy with no duplicate check and no entry in awaitingDecision.
     */
    public void demandTriggeredDecision(AppliedFeatureBehavior appliedFeatureBehavior, FeatureEffectTrigger trigger, TriggerDelayType delayType) {
        final AppliedFeatureBehavior clone = makeClone(appliedFeatureBehavior, trigger);

        final DecisionVC_ApplyTrigger vc = new DecisionVC_ApplyTrigger(abstractApp, clone.getFeatureBehaviorInProgress(), trigger, delayType);
        abstractApp.demandDecision(vc);
    }

    /**
     * Opens a trigger window unless an equal request is already pending for this applied behavior,
     * and records the request until the window commits or discards.
     */
    public void demandTriggeredDecision(AppliedFeatureBehavior appliedFeatureBehavior, FeatureEffectTrigger trigger,
                                        boolean initialTargets, TriggerDelayType delayType) {

        // An equal entry (same trigger, flags, delay type and triggered targets) makes the call
        // return without opening a second window.
        if (awaitingDecision.containsKey(appliedFeatureBehavior)) {
            if (awaitingDecision.get(appliedFeatureBehavior)
                    .contains(new AwaitQueueObj(appliedFeatureBehavior, trigger, initialTargets, delayType))) {
                return;
            }
        } else {
            // The list is created before the item is added further down.
            awaitingDecision.put(appliedFeatureBehavior, new ArrayList<>());
        }

        // The entry captures the triggered-target snapshot at this moment, and the listener later
        // removes this same object.
        AwaitQueueObj item = new AwaitQueueObj(appliedFeatureBehavior, trigger, initialTargets, delayType);

        // The window works on a deep copy, while awaitingDecision stays keyed by the original
        // applied behavior.
        final AppliedFeatureBehavior clone = makeClone(appliedFeatureBehavior, trigger);

        final DecisionVC_ApplyTrigger vc = new DecisionVC_ApplyTrigger(abstractApp,
                clone.getFeatureBehaviorInProgress(),
                trigger,
                initialTargets,
                delayType);

        // Only the "commit" and "discard" commands clear the pending entry; other commands leave
        // it in place.
        vc.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getActionCommand()
                        .equals("commit") || e.getActionCommand()
                        .equals("discard")) {

                    if (abstractApp.accessPreferences()
                            .accessBoolean("enableVerboseDispatchLogging")) {
                        logger.warn(e.getActionCommand() + " action applied. Cleaning up awaitingDecision Queue.");
                    }
                    // Null checks cover a key already removed by another window for the same
                    // behavior.
                    if (awaitingDecision.get(appliedFeatureBehavior) != null) {
                        awaitingDecision.get(appliedFeatureBehavior).remove(item);
                    }

                    // The key is removed once its list is empty, so containsKey is true only while
                    // a decision is pending.
                    if (awaitingDecision.get(appliedFeatureBehavior) != null
                            && (awaitingDecision.get(appliedFeatureBehavior)).isEmpty()) {
                        awaitingDecision.remove(appliedFeatureBehavior);
                    }

                    ((DM) abstractApp).accessChannels().broadcastPauseChanged(false);
                }
            }
        });

        // The entry is recorded after the listener is attached and before the window is requested.
        awaitingDecision.get(appliedFeatureBehavior)
                .add(item);

        abstractApp.demandDecision(vc);
    }

    public abstract void executeTriggeredFeature(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger,
                                                 boolean initialTargets, TriggerDelayType delayType);

    /**
     * Delegated directly to the effect handler launcher with the same arguments.
     */
    public void recalculateTriggeredEffects(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger,
                                            boolean initialTargets, TriggerDelayType delayType) {
        handlerLauncher.recalculateTrigger(inProgress, trigger, initialTargets, delayType);
    }

    public void runAfterCancel(AbstractCreatureInPlay creatureInPlay, AppliedFeatureBehavior effect) {
        // Cancel handling runs first, then the creature is recalculated with the flag false.
        handlerLauncher.runCancel(creatureInPlay, effect.getFeatureBehaviorInProgress());

        handlerLauncher.recalculateAfterCancel(creatureInPlay, false);
    }

    public abstract void forceCreatureRecalculation(AbstractCreatureInPlay creatureInPlay);

    public void cancelSilent(AbstractCreatureInPlay creatureModel, AppliedFeatureBehavior appliedFeatureBehavior) {
        // The whole undo runs through SwingSafe.runSafeWait, and this call returns only after it
        // finishes.
        SwingSafe.runSafeWait(() -> {
            // An OnCancel effect is processed before the undo, while the applied behavior's state
            // is still intact.
            if (appliedFeatureBehavior.getFeatureBehaviorInProgress()
                    .getEffectInProgress()
                    .getTrigger()
                    .equals(FeatureEffectTrigger.OnCancel)) {
                (abstractApp.accessAppliedFeatureBehaviorManager())
                        .processOnCancel(appliedFeatureBehavior,
                                appliedFeatureBehavior.getFeatureBehaviorInProgress()
                                        .getEffectInProgress());
            }
            abstractApp.accessAppliedFeatureBehaviorManager()
                    .undoEffect(appliedFeatureBehavior, creatureModel);
            // Listeners are told after the undo, so they see the state without the effect.
            appliedFeatureBehavior.notifyEffectChangeListeners();

            // Only a PC app gets the population-changed notice from its native game.
            if (abstractApp instanceof PC) {
                ((PC) abstractApp).accessGameNative().notifyPopulationChanged();
            }
        });

    }

    /**
     * Builds an in-progress feature from a clone of the given behavior; its
     * OnCancel effects are ignored for the current round.
     *
     * @param app
     * @param caster
     * @param behavior
     * @param source
     * @return
     */
    public FeatureBehaviorInProgress buildInProgress(AbstractApp app, Long caster, FeatureBehavior behavior, Pool source) {
        // The in-progress holds a serialized copy, so the caller's behavior is never changed by
        // later processing.
        FeatureBehavior toUse = (FeatureBehavior) ObjectLibrary.deepCloneUsingSerialization(behavior);

        // The name is taken from the original behavior, and the role comes from the app that was
        // passed in.
        FeatureBehaviorInProgress inProgress = new FeatureBehaviorInProgress(caster, behavior.getName(), toUse, app.accessRole());
        inProgress.getEffectInProgresses()
                .forEach(e -> {
                    if (e.getEffect()
                            .getTrigger()
                            .equals(FeatureEffectTrigger.OnCancel)) {
                        e.setIgnoreOnCurrentRound(true);
                    }
                });

        // The pool may be null; createFeatureAsGm and demandApplySpellDecision pass null.
        inProgress.setSourcePool(source);

        return inProgress;
    }

    /**
     * Calculates and applies a feature the user confirmed.
     */
    public void applyFeatureBehavior(FeatureBehaviorInProgress inProgress) {
        // Calculation must come before execution so the executed in-progress carries computed
        // values.
        calculate(inProgress);
        executeFeature(inProgress);
    }

    public abstract void calculate(FeatureBehaviorInProgress inProgress);

    public abstract void recalculate(FeatureBehaviorInProgress inProgress);

    public abstract void recalculate(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay);

}
