/*
 * Applies a cold resistance effect of 10 through ERBonusHandler's calculate and then apply, to a
 * creature whose template already has a fire resistance of 5. It then reads the fire resistance
 * back from the same template, expecting it to be unchanged.
 */
package com.ralvavia.temp_extraction.plugin.handler.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;

import org.junit.jupiter.api.Test;

/**
 * An effect on one element's resistance leaves the creature's other resistances as they were.
 */
class ERBonusHandlerTest {

	@Test
	void coldResistanceEffectKeepsFireResistance() {
		CreatureTemplate template = new CreatureTemplate();
		template.getER().accessFire().setResistance(5);
		CreatureInPlay creature = new CreatureInPlay(template);
		FeatureEffect cold = new FeatureEffect();
		cold.setModifyTarget("Resistance");
		cold.setModifyType("Cold");
		cold.setFinalActionValue(10);
		// The impact data comes from the no-argument constructor, and the behavior passed to
		// calculate is null, so the handler works from the effect and the creature alone.
		CreaturesFeatureImpactData impact = new CreaturesFeatureImpactData();
		ERBonusHandler handler = new ERBonusHandler();
		handler.calculate(impact, creature, null, cold, null);
		handler.apply(impact, creature, null);
		assertEquals(5, template.getER().accessFire().getResistance());
	}
}
