package com.ralvavia.temp_extraction.plugin.feature.model.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.jadvanced.event.Changeling;

import java.io.Serializable;
import java.util.Set;

/**
 * A feature in use that lasts: it sits in the initiative order and on its targets until its
 * rounds run out or it is cancelled. Instant features start with 0 rounds; features without a
 * calculated duration keep the converted duration of their usage.
 */
public class AppliedFeatureBehavior extends Changeling implements Serializable {
    private static final long serialVersionUID = -5016180287011012213L;

    /**
     * Round count of an effect that never runs out.
     */
    public static final int UNLIMITED = Integer.MAX_VALUE;

    private FeatureBehaviorInProgress inProgress;
    private int roundsRemaining;

    public AppliedFeatureBehavior(FeatureBehaviorInProgress inProgress) {
        this.inProgress = inProgress;
        if (inProgress.getBehavior().getFeatureUsage().isInstant()) {
            roundsRemaining = 0;
        } else if (inProgress.getCalculatedDuration() != null) {
            roundsRemaining = inProgress.getCalculatedDuration();
        } else {
            roundsRemaining = inProgress.getBehavior().getFeatureUsage().accessDurationInRounds();
        }
    }

    public FeatureBehaviorInProgress getFeatureBehaviorInProgress() {
        return inProgress;
    }

    public FeatureBehaviorInProgress getInProgress() {
        return inProgress;
    }

    public void setInProgress(FeatureBehaviorInProgress inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * The id of the feature use; one creature holds one applied behavior per id.
     */
    public String getFeatureBehaviorId() {
        return inProgress.getId();
    }

    public Set<AbstractCreatureInPlay> getTargets(AbstractApp context) {
        return inProgress.accessTargets(context);
    }

    public int getRoundsRemaining() {
        return roundsRemaining;
    }

    public void setRoundsRemaining(int rounds) {
        this.roundsRemaining = rounds;
    }

    public boolean isUnlimited() {
        return roundsRemaining == UNLIMITED;
    }

    /**
     * Zero or fewer rounds left; an unlimited effect never expires.
     */
    public boolean isExpired() {
        return roundsRemaining <= 0;
    }

    public String getName() {
        return inProgress.getDisplayName() != null ? inProgress.getDisplayName() : inProgress.getName();
    }

    public void notifyEffectChangeListeners() {
        notifyChangeListeners();
    }

    public String logString() {
        return getName() + " #" + getFeatureBehaviorId() + " (" + (isUnlimited() ? "unlimited" : roundsRemaining + " rounds") + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppliedFeatureBehavior)) return false;
        return getFeatureBehaviorId().equals(((AppliedFeatureBehavior) o).getFeatureBehaviorId());
    }

    @Override
    public int hashCode() {
        return getFeatureBehaviorId().hashCode();
    }
}
