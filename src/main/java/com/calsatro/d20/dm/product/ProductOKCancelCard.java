/*
 * Adds a Cancel button beside OK for publisher cards; Cancel calls recognizeCancel and is
 * registered as the card's escape button, and the button list is final so subclasses cannot change
 * it.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * A publisher card with OK and Cancel; Escape presses Cancel.
 */
abstract class ProductOKCancelCard extends ProductOKCard {

	protected abstract void recognizeCancel();

	@Override
	final JButton[] buildConsoleButtons(JButton buttonOK) {
		JButton buttonCancel = LAF.Button.cancel(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				recognizeCancel();
			}
		});
		pokeEscapeButton(buttonCancel);
		// Both buttons get one size, and OK stays first in the returned array.
		PanelFactory.matchSize(buttonOK, buttonCancel);
		return new JButton[] { buttonOK, buttonCancel };
	}
}
