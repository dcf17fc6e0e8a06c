package com.calsatro.d20.common.rest.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.exceptions.UnsupportedFunctionalityException;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.pc.PC;

import org.springframework.stereotype.Service;

/**
 * Writes lines sent by the web pages (dice roller, cards, sheets) into the game log. The body is
 * {"message": "..."}. On the GM's app the line goes straight into the log and out to the players;
 * a player's app sends it to the GM, like a spoken line.
 */
@Service
public class GameLogService {

	private static final String MESSAGE = "message";

	private AbstractApp abstractApp;

	public void setAbstractApp(AbstractApp abstractApp) {
		this.abstractApp = abstractApp;
	}

	/**
	 * The line is attributed to the creature, e.g. "Orc draws a card".
	 */
	public void addToGamelog(JsonNode root, AbstractCreatureInPlay creature) throws IncorrectJSONException, UnsupportedFunctionalityException {
		String text = readMessage(root);
		publish(GameLogTokenFactory.buildCtr(creature, " " + text));
	}

	public void addToGamelog(JsonNode root) throws IncorrectJSONException, UnsupportedFunctionalityException {
		String text = readMessage(root);
		publish(new GameLogEntry(GameLogTokenFactory.buildMultiple_Text(text), "System"));
	}

	private String readMessage(JsonNode root) throws IncorrectJSONException {
		JsonNode message = root != null ? root.get(MESSAGE) : null;
		if (message == null || !message.isValueNode() || message.asText().trim().isEmpty())
			throw new IncorrectJSONException("Expected a non-empty \"" + MESSAGE + "\"!");
		return message.asText().trim();
	}

	private void publish(GameLogEntry entry) throws UnsupportedFunctionalityException {
		if (abstractApp instanceof DM)
			((DM) abstractApp).addToGameLog(entry);
		else if (abstractApp instanceof PC)
			((PC) abstractApp).recognizeDialog_Speech(entry);
		else
			throw new UnsupportedFunctionalityException();
	}
}
