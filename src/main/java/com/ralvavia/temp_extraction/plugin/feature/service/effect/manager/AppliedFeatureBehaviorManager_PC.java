/*
 * Player-side manager that keeps no clock of its own: every round, trigger and cancel-effect hook
 * is left empty. Expiry is reported as it stands, and cancelling only removes the behavior,
 * matched by id, from the local creatures before notifying its listeners.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.effect.manager;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.List;

/**
 * The player's side: the DM runs rounds, triggers and cancels and sends the creatures back, so a
 * player only drops a cancelled behavior from its own copy of the creatures.
 */
public class AppliedFeatureBehaviorManager_PC extends AbstractAppliedFeatureBehaviorManager {

    public AppliedFeatureBehaviorManager_PC(AbstractApp app) {
        super(app);
    }

    @Override
    public void runDelayed(TriggerDelayType delayType) {
    }

    @Override
    public void collectAndRunOnRoundStart() {
    }

    @Override
    public void processOnCancel(AppliedFeatureBehavior behavior, FeatureEffect effect) {
    }

    @Override
    protected void processOnCancel(AppliedFeatureBehavior effect, List<AbstractCreatureInPlay> creatureInPlayList) {
    }

    @Override
    public void elapseAppliedFeatureEffect(AppliedFeatureBehavior effect) {
    }

    @Override
    public void decayOnEquipAppliedFeatures(int rounds) {
    }

    @Override
    public boolean decayAppliedFeatureEffect(AppliedFeatureBehavior effect, int rounds) {
        // No rounds are taken off and nothing is cancelled, so this is true only if the behavior
        // already arrived expired.
        return effect.isExpired();
    }

    @Override
    public void cancelAppliedFeatureEffect(AppliedFeatureBehavior effect) {
        // Each element is cast unchecked, so a non-creature in the list throws ClassCastException.
        for (Object o : abstractApp.getAllCreaturesInPlay()) {
            AbstractCreatureInPlay creature = (AbstractCreatureInPlay) o;
            if (creatureContainsEffect(effect, creature)) {
                // Matching is by behavior id, so every entry with that id is removed, not only
                // this object.
                creature.getAppliedFeatureBehaviorList().removeIf(applied -> applied.getFeatureBehaviorId().equals(effect.getFeatureBehaviorId()));
            }
        }
        // Listeners are told even when no creature held the behavior.
        effect.notifyEffectChangeListeners();
    }

    @Override
    public void cancelAppliedFeatureEffect(AppliedFeatureBehavior effect, AbstractCreatureInPlay creatureInPlay) {
        // A null creature throws NullPointerException here, while the base undoEffect just
        // returns.
        creatureInPlay.getAppliedFeatureBehaviorList().removeIf(applied -> applied.getFeatureBehaviorId().equals(effect.getFeatureBehaviorId()));
        effect.notifyEffectChangeListeners();
    }

    @Override
    public boolean checkReapplyDecisionRequired(FeatureEffectTrigger trigger) {
        // Players never pause for a decision, whatever the preference says.
        return false;
    }
}
