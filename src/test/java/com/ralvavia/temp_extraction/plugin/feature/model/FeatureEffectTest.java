package com.ralvavia.temp_extraction.plugin.feature.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The text a feature's effects read as on a creature's applied effects: each shows its amount.
 */
class FeatureEffectTest {

	@Test
	void theDescriptionShowsTheAmount() {
		FeatureEffect effect = new FeatureEffect();
		effect.setActionType("None");
		effect.setModifyGroup("HP");
		effect.setModifyTarget("HP");
		effect.setActionValue(new ValueOrExpression(7));
		FeatureBehavior behavior = new FeatureBehavior();
		behavior.getFeatureEffects().add(effect);

		assertEquals("-7 HP", behavior.getEffectDescription());
	}
}
