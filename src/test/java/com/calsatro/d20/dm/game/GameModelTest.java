package com.calsatro.d20.dm.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Initiative as the GM rolls it (the combat toggle's reset): each creature rolls the game
 * system's dice plus its Dex modifier or its preset modifier, the highest goes first, a tie goes
 * to the higher Dex, and the turn passes down the order and back to the top.
 */
class GameModelTest {

	private static CreatureInPlay creature(String name, int dex) {
		CreatureTemplate template = new CreatureTemplate();
		template.setName(name);
		template.setAbilityScoreBase(D20Rules.Ability.DEX, (byte) dex, true);
		CreatureInPlay creature = new CreatureInPlay(template);
		creature.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
		return creature;
	}

	@Test
	void highestInitiativeGoesFirstAndTiesGoToTheHigherDex(@TempDir Path campaign) {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		// a one-sided die, so every roll is 1
		dm.accessPreferences().assignObject("gameSystemDice", "1d1");

		CreatureInPlay ogre = creature("Ogre", 8);
		CreatureInPlay scout = creature("Scout", 18);
		CreatureInPlay guard = creature("Guard", 12);
		CreatureInPlay boss = creature("Boss", 10);
		boss.getTemplate().setInitOverride((short) 3);
		CreatureInPlay elf = creature("Elf", 19);

		GameModel game = new GameModel("test", Rules.DEFAULT);
		TreeMap<Integer, List<Object>> actives = game.copyActiveMap();
		actives.put(0, new ArrayList<Object>(Arrays.asList(ogre, scout, guard, boss, elf)));
		game.assignActiveMap(actives);
		game.setInInit(true);
		game.resetInitiative();

		assertEquals(Arrays.asList(elf, scout, boss, guard, ogre), game.getActiveCreatures());
		assertEquals(Arrays.asList(5, 5, 4, 2, 0), Arrays.asList(elf.getInit(), scout.getInit(), boss.getInit(), guard.getInit(), ogre.getInit()));

		assertSame(elf, game.accessCurrentCreature());
		assertSame(scout, game.advanceInitiative(false));
		assertSame(boss, game.advanceInitiative(false));
		assertSame(guard, game.advanceInitiative(false));
		assertSame(ogre, game.advanceInitiative(false));
		assertSame(elf, game.advanceInitiative(false));
	}

	@Test
	void fastHealingOverSeveralRoundsHealsTheLargerTotal(@TempDir Path campaign) {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		// the troll heals 2 a round itself; its 3-a-round effect has 1 round left
		CreatureInPlay troll = creature("Troll", 10);
		troll.getTemplate().setHPMax((short) 30);
		troll.getTemplate().setHP((short) 10);
		troll.getTemplate().setFastHeal(2);
		EffectInPlay effect = new EffectInPlay("Heal", 1);
		effect.getEffectModifiers().getHPModifiers().getFastHeal().setModifier(3);
		troll.addEffect(effect);

		assertEquals(6, troll.applyFastHealing(3, dm));
		assertEquals(16, troll.getTemplate().getHP());
	}

	@Test
	void aSaveThatCannotBeWrittenFails(@TempDir Path campaign) {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		// the destination is a folder, so the encoded game cannot be copied over it
		assertThrows(IOException.class, () -> new GameModel("test", Rules.DEFAULT).saveGame(campaign.toFile()));
	}
}
