/*
 * Contract for a feature's effect after it has been applied. It exposes the feature in progress,
 * the affected creatures, a display name and detail, and a round count that callers can read and
 * set; UNLIMITED marks an effect that does not run out.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.io.Serializable;
import java.util.List;

public interface AppliedFeatureEffect
		extends Serializable {
	FeatureBehaviorInProgress getFeatureBehaviorInProgress();

	List<AbstractCreatureInPlay> getTargets(AbstractApp context);

	int UNLIMITED = Integer.MAX_VALUE;

	int getRoundsRemaining();

	void setRoundsRemaining(int rounds);

	boolean isUnlimited();

	boolean isExpired();

	String formatDetail(AbstractApp context);

	String getName();

	String logString();
}
