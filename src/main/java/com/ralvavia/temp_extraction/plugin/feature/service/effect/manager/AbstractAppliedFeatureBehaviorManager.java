package com.ralvavia.temp_extraction.plugin.feature.service.effect.manager;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GameRoundListener;
import com.calsatro.d20.common.map.template.MapTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the lifecycle of applied features: their rounds running out, their triggers firing on
 * turns and rounds (possibly delayed), and their cancellation with the undoing of what they did.
 */
public abstract class AbstractAppliedFeatureBehaviorManager implements GameRoundListener {
    private static final Logger lg = Logger.getLogger(AbstractAppliedFeatureBehaviorManager.class);

    /**
     * Preference that asks the DM to decide on each triggered effect instead of applying it at
     * once.
     */
    public static final String PAUSE_ON_TRIGGER_EVENT = "Pause on Triggered Event";

    protected AbstractApp abstractApp;

    public AbstractAppliedFeatureBehaviorManager(AbstractApp abstractApp) {
        this.abstractApp = abstractApp;
    }

    /**
     * Runs the triggers that were queued for this point of the turn or round.
     */
    public abstract void runDelayed(TriggerDelayType delayType);

    public abstract void collectAndRunOnRoundStart();

    /**
     * Starts the child features of an OnCancel effect.
     */
    public abstract void processOnCancel(AppliedFeatureBehavior behavior, FeatureEffect effect);

    protected abstract void processOnCancel(AppliedFeatureBehavior effect, List<AbstractCreatureInPlay> creatureInPlayList);

    public abstract void elapseAppliedFeatureEffect(AppliedFeatureBehavior effect);

    public abstract void decayOnEquipAppliedFeatures(int rounds);

    public abstract void cancelAppliedFeatureEffect(AppliedFeatureBehavior effect);

    public abstract void cancelAppliedFeatureEffect(AppliedFeatureBehavior effect, AbstractCreatureInPlay creatureInPlay);

    /**
     * Takes rounds off the behavior (an unlimited one keeps its rounds) and cancels it once it
     * expired. Returns whether it expired.
     */
    public boolean decayAppliedFeatureEffect(AppliedFeatureBehavior effect, int rounds) {
        if (!effect.isUnlimited()) {
            effect.setRoundsRemaining(effect.getRoundsRemaining() - rounds);
        }
        if (effect.isExpired()) {
            cancelAppliedFeatureEffect(effect);
            return true;
        }
        effect.notifyEffectChangeListeners();
        return false;
    }

    public boolean checkFeatureHasTrigger(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger) {
        return inProgress.hasDelayedTrigger(trigger, TriggerDelayType.NONE);
    }

    /**
     * True when an effect with the trigger waits for a later point of the turn or round.
     */
    public boolean checkFeatureHasDelayedTrigger(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger) {
        for (TriggerDelayType delayType : TriggerDelayType.values()) {
            if (delayType != TriggerDelayType.NONE && inProgress.hasDelayedTrigger(trigger, delayType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Triggered effects wait for the DM's decision while the pause preference is on; a cancel
     * runs at once.
     */
    public boolean checkReapplyDecisionRequired(FeatureEffectTrigger trigger) {
        if (trigger == FeatureEffectTrigger.OnCancel || abstractApp == null || abstractApp.accessPreferences() == null) {
            return false;
        }
        return abstractApp.accessPreferences().accessBoolean(PAUSE_ON_TRIGGER_EVENT);
    }

    public boolean creatureContainsEffect(AppliedFeatureBehavior effect, AbstractCreatureInPlay creatureInPlay) {
        for (AppliedFeatureBehavior applied : creatureInPlay.getAppliedFeatureBehaviorList()) {
            if (applied.getFeatureBehaviorId().equals(effect.getFeatureBehaviorId())) {
                return true;
            }
        }
        return false;
    }

    public void undoEffect(AppliedFeatureBehavior effect, List<AbstractCreatureInPlay> creatures) {
        for (AbstractCreatureInPlay creature : new ArrayList<>(creatures)) {
            undoEffect(effect, creature);
        }
        removeTemplatesIfExist(effect);
    }

    /**
     * Takes the behavior off the creature and recalculates the creature without it.
     */
    public void undoEffect(AppliedFeatureBehavior effect, AbstractCreatureInPlay creatureInPlay) {
        if (creatureInPlay == null) {
            return;
        }
        boolean removed = false;
        for (Iterator<AppliedFeatureBehavior> it = creatureInPlay.getAppliedFeatureBehaviorList().iterator(); it.hasNext(); ) {
            if (it.next().getFeatureBehaviorId().equals(effect.getFeatureBehaviorId())) {
                it.remove();
                removed = true;
            }
        }
        if (creatureInPlay.getTemplate() != null && creatureInPlay.getTemplate().getStashForEquippedEffects() != null) {
            creatureInPlay.getTemplate().getStashForEquippedEffects()
                    .removeIf(stashed -> stashed.getFeatureBehaviorId().equals(effect.getFeatureBehaviorId()));
        }
        if (removed) {
            lg.info("Feature effect " + effect.logString() + " loses target " + creatureInPlay.getName());
        }
        abstractApp.accessFeatureBehaviorManager().runAfterCancel(creatureInPlay, effect);
    }

    /**
     * Map templates the feature placed go with it.
     */
    protected void removeTemplatesIfExist(AppliedFeatureBehavior effect) {
        List<MapTemplate> templates = effect.getFeatureBehaviorInProgress().getTemplates();
        if (templates == null || abstractApp.getTemplateCommands() == null) {
            return;
        }
        for (MapTemplate template : new ArrayList<>(templates)) {
            abstractApp.getTemplateCommands().deleteTemplate(template);
        }
        templates.clear();
    }

    @Override
    public void gameRoundAdvanced() {
    }
}
