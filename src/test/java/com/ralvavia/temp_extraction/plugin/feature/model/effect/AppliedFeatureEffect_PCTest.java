/*
 * Checks how AppliedFeatureEffect_PC turns a feature's usage duration into rounds. A helper builds
 * a FeatureBehavior that has only a FeatureUsage with a duration and a mode, and wraps it in a
 * FeatureBehaviorInProgress. The test then reads the remaining rounds and the expired flag.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;

import org.junit.jupiter.api.Test;

/**
 * A feature's effect as a player's app holds it: its duration counted in rounds.
 */
class AppliedFeatureEffect_PCTest {

	private static AppliedFeatureEffect_PC applied(int duration, String mode) {
		FeatureBehavior behavior = new FeatureBehavior();
		behavior.setFeatureUsage(new FeatureUsage());
		behavior.getFeatureUsage().setDuration(duration);
		behavior.getFeatureUsage().setDurationMode(mode);
		return new AppliedFeatureEffect_PC(new FeatureBehaviorInProgress(0L, "Bless", behavior, "PC"));
	}

	@Test
	void minutesCountAsRoundsAndAnInstantStartsExpired() {
		// Two minutes are expected to give 20 rounds, which is ten rounds per minute.
		assertEquals(20, applied(2, "Minutes").getRoundsRemaining());
		// The same duration of 2 in "Instant" mode is expected to count as expired at once.
		assertTrue(applied(2, "Instant").isExpired());
	}
}
