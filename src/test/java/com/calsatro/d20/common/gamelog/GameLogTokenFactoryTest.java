package com.calsatro.d20.common.gamelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.cards.DeckOfCards;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The draws of /draw from one standard deck: the 52 cards once each, then the deck reshuffled.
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
}
