package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;

import javax.swing.JComponent;

/**
 * One tab of a creature console. The console assigns the app and the creature, asks for the
 * content once and then calls refresh whenever the creature changes.
 */
public abstract class CreatureTab_Abstract {
	private AbstractApp _app;
	private GenericCreatureModel _creature;

	public void assignApp(AbstractApp app) {
		_app = app;
	}

	public void assignCreature(GenericCreatureModel creature) {
		_creature = creature;
	}

	protected final AbstractApp accessApp() {
		return _app;
	}

	protected final GenericCreatureModel accessCreature() {
		return _creature;
	}

	public abstract String declareName();

	public abstract JComponent requestContent();

	public abstract void refresh();

	public JComponent declareInitialFocus() {
		return null;
	}
}
