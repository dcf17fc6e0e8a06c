package com.calsatro.d20.dm.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A creature that readied in combat holds a Ready effect; the game is still written as the
 * autosave writes it and read back as the recovery reads it, and the creature is copied as its
 * console copies it, listeners on the effect left behind.
 */
class ReadiedCreatureTest {

	@Test
	void aReadiedCreatureIsSavedRecoveredAndCopiedWithItsEffect(@TempDir Path campaign) throws Exception {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		GameModel game = new GameModel("test", Rules.DEFAULT);
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Hero");
		CreatureInPlay hero = new CreatureInPlay(template);
		hero.setUIN(GameModel.generateUIN(GameModel.UINType.Player));
		TreeMap<Integer, List<Object>> actives = game.copyActiveMap();
		actives.put(0, new ArrayList<Object>(List.of(hero)));
		game.assignActiveMap(actives);
		game.setInInit(true);

		hero.initReady(game);
		hero.getEffects().get(0).addChangeListener(e -> { });

		ByteArrayOutputStream autosave = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(autosave)) {
			out.writeObject(game);
		}
		GameModel recovered;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(autosave.toByteArray()))) {
			recovered = (GameModel) in.readObject();
		}
		CreatureInPlay copy = (CreatureInPlay) ObjectLibrary.deepCloneUsingSerialization(hero);

		assertEquals(CreatureEffect_Ready.class, ((CreatureInPlay) recovered.getActiveCreatures().get(0)).getEffects().get(0).getClass());
		assertEquals("Ready", copy.getEffects().get(0).getName());
	}
}
