package com.calsatro.d20.common.gamelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.cards.DeckOfCards;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The draws of /draw from one standard deck: the 52 cards once each, then the deck reshuffled.
 * Death saves: a natural 20 brings the creature back to 1 HP and clears both counters and their
 * modifier statuses.
 */
class GameLogTokenFactoryTest {

	@Test
	void drawsEachCardOnceThenReshuffles() {
		DeckOfCards deck = new DeckOfCards();
		deck.buildStandardDeck();
		deck.ShuffleDeck();
		Set<String> drawn = new HashSet<>();
		for (int i = 0; i < 52; i++)
			drawn.add(GameLogTokenFactory.Dialog.buildDeck(GameLogTokenFactory.buildJudge("GM"), deck).toString());
		assertEquals(52, drawn.size());
		assertTrue(drawn.contains(GameLogTokenFactory.Dialog.buildDeck(GameLogTokenFactory.buildJudge("GM"), deck).toString()));
	}

	@Test
	void aNaturalTwentyRestoresOneHPAndClearsTheDeathSaveModifiers() {
		CreatureTemplate template = new CreatureTemplate();
		template.setHPMax((short) 10);
		template.setHP((short) -5);
		CreatureInPlay actor = new CreatureInPlay(template);
		GameLogTokenFactory.DiceRolls.handleDeathSave(actor, 15, 15, true);
		GameLogTokenFactory.DiceRolls.handleDeathSave(actor, 5, 5, true);
		assertTrue(actor.getTemplate().getStatus().contains("Modifier +1"));
		assertTrue(actor.getTemplate().getStatus().contains("Modifier -1"));

		GameLogTokenFactory.DiceRolls.handleDeathSave(actor, 20, 20, true);
		assertEquals(1, template.getHP());
		assertEquals(0, actor.getTemplate().getDeathSavesSuccess());
		assertFalse(actor.getTemplate().getStatus().contains("Modifier +1"));
		assertFalse(actor.getTemplate().getStatus().contains("Modifier -1"));
	}
}
