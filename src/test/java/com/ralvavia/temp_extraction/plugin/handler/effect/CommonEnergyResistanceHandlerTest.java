/*
 * Runs two handlers over a feature with a fire damage effect of 5 and a cold damage effect of 8,
 * against a creature whose fire resistance is 10. For each effect,
 * CommonEnergyResistanceHandler.calculate runs first, then
 * CommonTotalDamageHandler.impactEffectAndModifyDelta writes into the same
 * CreaturesFeatureImpactData.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;

import org.junit.jupiter.api.Test;

/**
 * A feature with a save and two HP effects: fire resistance absorbing the fire damage leaves the
 * cold damage to be dealt.
 */
class CommonEnergyResistanceHandlerTest {

	@Test
	void absorbedFireDamageKeepsTheColdDamage() {
		CreatureTemplate template = new CreatureTemplate();
		// A resistance of 10 exceeds the fire damage of 5, so the fire effect is expected to add
		// nothing to the delta.
		template.getER().accessFire().setResistance(10);
		CreatureInPlay creature = new CreatureInPlay(template);
		FeatureBehavior behavior = new FeatureBehavior();
		behavior.setFeatureUsage(new FeatureUsage());
		// The primary save gets a "half" result; the expected delta still holds the full cold
		// damage of 8.
		behavior.getFeatureUsage().getPrimarySave().setSaveResult("half");
		behavior.getFeatureEffects().add(damage("fire", 5));
		behavior.getFeatureEffects().add(damage("cold", 8));
		FeatureBehaviorInProgress inProgress = new FeatureBehaviorInProgress(0L, "Blast", behavior, "DM");
		CreaturesFeatureImpactData impact = new CreaturesFeatureImpactData(inProgress);
		CommonEnergyResistanceHandler resistance = new CommonEnergyResistanceHandler();
		CommonTotalDamageHandler damage = new CommonTotalDamageHandler();
		// Both handlers share one impact object across the loop, so whatever the fire effect left
		// there is still present when the cold effect runs; the test expects it not to cancel the
		// cold damage.
		for (FeatureEffect effect : behavior.getFeatureEffects()) {
			resistance.calculate(impact, creature, inProgress, effect, null);
			damage.impactEffectAndModifyDelta(impact, creature, effect, false, null);
		}
		// The delta map is compared through its toString: an HP Damage of -8, which is the cold
		// damage with its sign flipped, and nothing from fire.
		assertEquals("{HP={Damage=-8}}", impact.getEffectsDeltaFromFeature().toString());
	}

	/**
	 * Builds an HP Damage effect whose action type is the element and whose calculated action
	 * value is the damage amount.
	 */
	private static FeatureEffect damage(String type, int value) {
		FeatureEffect effect = new FeatureEffect();
		effect.setModifyTarget("HP");
		effect.setModifyType("Damage");
		effect.setActionType(type);
		effect.setCalculatedActionValue(value);
		return effect;
	}
}
