package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.options.dice.CoreDiceResultsPane;

import java.awt.Dimension;
import java.io.Serializable;

import javax.swing.text.Style;

/**
 * One piece of a game log entry (text, an icon, a creature, dice). Entries travel between the
 * judge and the players, so tokens are serializable. A token renders itself into the game log
 * pane and into the dice results pane, each with its own styles.
 */
public interface GameLogEntryToken extends Serializable {
	/**
	 * Size of the token once rendered, or null when it has none of its own.
	 */
	Dimension declareSize();

	/**
	 * The token as plain text for the log file.
	 */
	String toLogfileString();

	void render(EnhancedGameLogPane view);

	Style buildStyle(EnhancedGameLogPane view);

	void clearStyles(EnhancedGameLogPane view);

	void render(CoreDiceResultsPane view);

	Style buildStyle(CoreDiceResultsPane view);

	void clearStyles(CoreDiceResultsPane view);
}
