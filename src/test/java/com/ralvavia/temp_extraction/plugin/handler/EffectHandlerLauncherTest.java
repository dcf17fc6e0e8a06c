/*
 * Builds a FeatureBehaviorInProgress with one effect and two targets, and gives each target its
 * own CreaturesFeatureImpactData. It then marks the second target's impacted effects as saved and
 * negated. Finally it calls EffectHandlerLauncher's private calculateIsExecutedOnThisRound by
 * reflection and checks the effect's executed flag.
 */
package com.ralvavia.temp_extraction.plugin.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * An effect that hit one target counts as executed this round, even when a later target saved
 * and negated it.
 */
class EffectHandlerLauncherTest {

	@Test
	void effectThatHitAnEarlierTargetIsExecutedWhenTheLastSaves() throws Exception {
		FeatureBehavior behavior = new FeatureBehavior();
		behavior.setFeatureUsage(new FeatureUsage());
		behavior.getFeatureEffects().add(new FeatureEffect());
		FeatureBehaviorInProgress inProgress = new FeatureBehaviorInProgress(0L, "Blast", behavior, "DM");
		// The test relies on the in-progress behavior holding one FeatureEffectInProgress for the
		// single FeatureEffect added above.
		FeatureEffectInProgress effect = inProgress.getEffectInProgresses().get(0);
		// Each uin is used both as the effect's target and as the key in the impact map; target 1
		// keeps impact data that is never touched.
		for (long uin = 1; uin <= 2; uin++) {
			effect.addTarget(uin);
			inProgress.getImpactDataMap().put(uin, new CreaturesFeatureImpactData(inProgress));
		}
		// the last target saved and the save negated the effect
		inProgress.getImpactDataMap().get(2L).getEffectsImpacted().values().forEach(e -> {
			e.setCurretRoundSaveResult(true);
			e.setNegated(true);
		});
		// XStream's Sun14ReflectionProvider creates the launcher without running any constructor,
		// so nothing the launcher's constructors would need has to exist.
		Object launcher = new Sun14ReflectionProvider().newInstance(EffectHandlerLauncher.class);
		// The method is private, so it is looked up by name and parameter types and opened with
		// setAccessible before it is invoked.
		Method calculate = EffectHandlerLauncher.class.getDeclaredMethod("calculateIsExecutedOnThisRound", FeatureBehaviorInProgress.class, FeatureEffectInProgress.class);
		calculate.setAccessible(true);
		calculate.invoke(launcher, inProgress, effect);
		assertTrue(effect.isExecutedOnThisRound());
	}
}
