/*
 * Base for managers of applied feature effects that also listen for game-round advances.
 * Subclasses supply the elapse, create, decay and cancel handling, and the round hook does nothing
 * by default. The app is kept in a protected field for subclasses to use.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.effect.manager;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureEffect;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.GameRoundListener;

public abstract class AbstractAppliedFeatureEffectManager
        implements GameRoundListener {

    protected AbstractApp abstractApp;

    public AbstractAppliedFeatureEffectManager(AbstractApp abstractApp) {
        this.abstractApp = abstractApp;
    }

    public abstract void elapseAppliedFeatureEffect(AppliedFeatureEffect effectInProgress);
    public abstract void createAppliedFeatureEffect(AppliedFeatureEffect effect);
    public abstract void decayAppliedFeatureEffect(AppliedFeatureEffect effect, int startRound);
    public abstract void cancelAppliedFeatureEffect( AppliedFeatureEffect appliedFeatureEffect );

    /**
     * Leaves abstractApp null.
     */
    protected AbstractAppliedFeatureEffectManager() {

    }
    @Override
    public void gameRoundAdvanced() {}
}
