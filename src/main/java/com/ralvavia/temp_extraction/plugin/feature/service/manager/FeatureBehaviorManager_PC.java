/*
 * Player side of feature behaviors. Executing a feature forwards the behavior in progress to the
 * app's stub, while silent apply, calculate and recalculate run the handler launcher locally. None
 * of these paths registers effects, removes templates, plays sounds or writes the game log.
 * Triggered execution and forced recalculation do nothing here.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.manager;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.pc.PC;
import com.calsatro.lf.SwingSafe;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class FeatureBehaviorManager_PC extends AbstractFeatureBehaviorManager {
    public FeatureBehaviorManager_PC(AbstractApp abstractApp) {
        super(abstractApp);
    }


    @Override
    public void executeFeature(FeatureBehaviorInProgress inProgress) {
        // A transport failure is logged as a warning and swallowed, so the caller gets no
        // exception when the feature could not be used.
        try {
            ((PC) this.abstractApp).accessStub().useFeatureBehavior(inProgress);
        } catch (TransportException te) {
            LoggingManager.warn(PC.class, "Failed to use Special Ability:" + inProgress, te);
        }
    }

    @Override
    public void silentApplyFeature(FeatureBehaviorInProgress inProgress) {
        SwingSafe.runSafeWait(() -> {
            calculate(inProgress);
            executeSilent(inProgress);
        });
    }

    @Override
    public void executeTriggeredFeature(FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean initialTargets, TriggerDelayType delayType) {
        // On this side, triggered execution and forced recalculation return at once without
        // touching the behavior or the creature.
        return;
    }

    @Override
    public void forceCreatureRecalculation(AbstractCreatureInPlay creatureInPlay) {
        return;
    }

    /**
     * Only the handler applies the behavior; the returned applied behavior is not kept.
     */
    private void executeSilent(FeatureBehaviorInProgress inProgress) {
        this.handlerLauncher.apply(inProgress);
    }

    @Override
    public void calculate(FeatureBehaviorInProgress inProgress) {
        this.handlerLauncher.calculateBeforeApply(inProgress);
    }

    @Override
    public void recalculate(FeatureBehaviorInProgress inProgress) {
        this.handlerLauncher.recalculateBeforeApply(inProgress);
    }


    @Override
    public void recalculate(FeatureBehaviorInProgress inProgress, AbstractCreatureInPlay creatureInPlay) {
        this.handlerLauncher.recalculateBeforeApply(inProgress, creatureInPlay);
    }
}
