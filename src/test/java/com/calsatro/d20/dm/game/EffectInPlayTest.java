/*
 * Builds a level 2 creature with Con 10 and 20 HP, assigns it an effect adding Con and temporary
 * HP, and reads the changes back from the creature's template.
 */
package com.calsatro.d20.dm.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An effect assigned to a creature: its ability, HP and temporary HP changes reach the creature.
 */
class EffectInPlayTest {

	@Test
	void anEffectRaisingConAndGrantingTempHPGivesBoth(@TempDir Path campaign) {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		CreatureTemplate template = new CreatureTemplate();
		template.setAbilityScoreBase(D20Rules.Ability.CON, (byte) 10, true);
		GenericCreatureClass fighter = new GenericCreatureClass();
		fighter.setLevel((byte) 2);
		template.getClasses().assignClasses(Collections.singletonList(fighter));
		template.setHPMax((short) 20);
		template.setHP((short) 20);
		CreatureInPlay creature = new CreatureInPlay(template);

		// Con +4 (modifier +2, so 4 HP over two levels) and 5 temporary HP
		EffectInPlay effect = new EffectInPlay("Bear's Endurance", 10);
		// Con 10 to 14 moves its modifier from 0 to +2, and +2 for each of two levels takes the
		// maximum from 20 to 24.
		effect.getEffectModifiers().getAbilityScoresModifiers().accessModifier(D20Rules.Ability.CON).setModifier(4);
		effect.getEffectModifiers().getHPModifiers().getTempHP().setModifier(5);
		effect.assignToTargets(Collections.singletonList(creature));

		// The test expects assignToTargets to apply the changes to the template at once, with no
		// further call.
		assertEquals(24, template.getHPMax());
		assertEquals(5, template.getHPTemp());
	}
}
