/*
 * Builds a card that shows its message in a top-aligned, centred HTML label together with one
 * Close button that disposes the window. Subclasses can override buildCenterContent to change the
 * body while keeping the button.
 */
package com.calsatro.d20.laf.card;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A card that only shows a message (HTML allowed) and a Close button that closes the window.
 */
public class MessageCard<W extends CardWRP> extends AbstractCard<W> {

	private final String _message;

	public MessageCard(String message) {
		_message = message;
	}

	protected JComponent buildCenterContent() {
		JLabel label = new JLabel("<html>" + _message + "</html>", SwingConstants.CENTER);
		label.setVerticalAlignment(SwingConstants.TOP);
		return label;
	}

	@Override
	protected JComponent buildContent() {
		JButton buttonClose = new JButton(new AbstractAction("Close") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				disposeWindow();
			}
		});
		// Registering the same button for both Enter and Escape lets either key close the window.
		pokeEnterButton(buttonClose);
		pokeEscapeButton(buttonClose);
		return buildCenterWithConsole(buildCenterContent(), buttonClose);
	}
}
