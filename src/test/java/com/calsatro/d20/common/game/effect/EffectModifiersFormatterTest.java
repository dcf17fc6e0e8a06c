package com.calsatro.d20.common.game.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The one-line summary of an effect's modifiers: a skill modifier stored under the null key is
 * shown as the one for all skills.
 */
class EffectModifiersFormatterTest {

	@Test
	@Timeout(30)
	void skillModifierUnderTheNullKeyShowsAsAllSkills(@TempDir Path campaign) throws Exception {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		dm.accessPreferences(); // read at the app's start
		EffectModifiers modifiers = new EffectModifiers();
		EffectScoreModifier all = new EffectScoreModifier();
		all.setModifier(2);
		modifiers.getSkillModifiers().pokeModifier(null, all);
		EffectScoreModifier climb = new EffectScoreModifier();
		climb.setModifier(1);
		modifiers.getSkillModifiers().pokeModifier("Climb", climb);
		assertEquals("All Skills +2; Climb +1", new EffectModifiersFormatter(modifiers).formatEffectModifiers(dm));
	}
}
