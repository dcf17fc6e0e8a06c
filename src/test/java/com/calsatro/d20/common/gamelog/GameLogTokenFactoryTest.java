package com.calsatro.d20.common.gamelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.cards.Card;
import com.calsatro.d20.common.cards.DeckOfCards;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.uncommons.maths.random.MersenneTwisterRNG;

/**
 * The draws of /draw from one standard deck: the 52 cards once each, then the deck reshuffled;
 * the shuffle gives every order of the cards equally often.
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
	void shufflesEveryOrderOfThreeCardsEquallyOften() throws Exception {
		// The decks' generator is set to the state of a fixed seed, so the counts are the same on
		// every run.
		Field random = DeckOfCards.class.getDeclaredField("_random");
		Field mt = MersenneTwisterRNG.class.getDeclaredField("mt");
		Field mtIndex = MersenneTwisterRNG.class.getDeclaredField("mtIndex");
		random.setAccessible(true);
		mt.setAccessible(true);
		mtIndex.setAccessible(true);
		MersenneTwisterRNG seeded = new MersenneTwisterRNG(new byte[16]);
		int[] state = (int[]) mt.get(random.get(null));
		System.arraycopy((int[]) mt.get(seeded), 0, state, 0, state.length);
		mtIndex.setInt(random.get(null), mtIndex.getInt(seeded));

		DeckOfCards deck = new DeckOfCards();
		Map<String, Integer> counts = new HashMap<>();
		for (int i = 0; i < 60000; i++) {
			deck.clearDeck();
			for (String face : new String[] { "Two", "Three", "Four" })
				deck.AddCard(new Card(face, "Hearts", 0));
			deck.ShuffleDeck();
			counts.merge(deck.getDeck().toString(), 1, Integer::sum);
		}
		assertEquals(6, counts.size());
		for (int count : counts.values())
			assertTrue(Math.abs(count - 10000) < 500, counts.toString());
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
