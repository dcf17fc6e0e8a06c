/*
 * Swing action that hands its fixed creature to the app's recognizeDemand each time it is
 * performed, with a tooltip naming that creature.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Brings the creature to the user's attention (selects and focuses it) when performed.
 */
public class DemandCreatureAction extends AbstractAction {
	private final AbstractApp<?> _app;
	private final AbstractCreatureInPlay _creature;

	public DemandCreatureAction(AbstractApp<?> app, AbstractCreatureInPlay creature) {
		_app = app;
		_creature = creature;
		// The name is read once here, so the tooltip keeps it even if the creature is renamed
		// later.
		putValue(SHORT_DESCRIPTION, "Show " + creature.getName());
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		_app.recognizeDemand(_creature);
	}
}
