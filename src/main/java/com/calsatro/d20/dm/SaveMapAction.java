/*
 * Swing action that logs a message and then saves the current map through the DM's _maps field;
 * its tooltip text is set once in the constructor.
 */
package com.calsatro.d20.dm;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaveMapAction extends AbstractAction {

	private final DM _dm;

	SaveMapAction(final DM dm) {
		super();

		_dm = dm;
		putValue(SHORT_DESCRIPTION,
				"Save the current Map, overwriting what is in the Library (F12)");
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		LoggingManager.info(getClass(), "Saving Map...");
		_dm._maps.saveCurrentMap();
	}
}
