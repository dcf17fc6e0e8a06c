package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.cards.DeckOfCards;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;

/**
 * This is the "draw" command. It logs the next card of one shuffled standard deck under the
 * judge's username, then plays sound 10 on the GM and PC clients.
 */
public class DMDrawCardCommand implements CommandTemplate {

	private final DM _dm;
	private final DeckOfCards _deck = new DeckOfCards();
	public DMDrawCardCommand(DM dm) {
		_dm = dm;
		_deck.buildStandardDeck();
		_deck.ShuffleDeck();
	}

	@Override
	public void execute(String parameters) {
		_dm.addToGameLog(GameLogTokenFactory.Dialog.buildDeck(GameLogTokenFactory.buildJudge(_dm.accessUsername()), _deck));
		_dm.playSoundOnGMandPCs((byte) 10);
	}

	@Override
	public String getName() {
		return "draw";
	}

}
