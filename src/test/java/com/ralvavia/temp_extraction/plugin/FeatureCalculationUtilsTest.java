package com.ralvavia.temp_extraction.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A feature applied on a creature: its bonus of a type that does not stack leaves a better bonus
 * of that type the creature already has.
 */
class FeatureCalculationUtilsTest {

	@Test
	void aWeakerEnhancementKeepsTheBetterOne() {
		CreatureTemplate template = new CreatureTemplate();
		Map<String, Map<String, Integer>> creature = template.getCreatureTemplateModifiers().getEffectsImpactedDeltaPerRound();
		creature.put("AC", new HashMap<>(Map.of("Enhancement", 4)));
		CreaturesFeatureImpactData impact = new CreaturesFeatureImpactData();
		impact.getEffectsDeltaFromFeature().put("AC", new HashMap<>(Map.of("Enhancement", 2)));

		FeatureCalculationUtils.runMergeDeltasInApply(impact, new CreatureInPlay(template));

		assertEquals(4, creature.get("AC").get("Enhancement"));
	}
}
