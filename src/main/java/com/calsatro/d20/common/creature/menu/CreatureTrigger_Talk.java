package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

/**
 * Lets a creature speak in character: opens its console, whose input line says, does, whispers or
 * yells as the creature.
 */
public class CreatureTrigger_Talk extends CreatureTrigger_Abstract {
	public CreatureTrigger_Talk(final AbstractApp app) {
		super("Talk", CommonHotKeys.Creature.TALK, app);
	}

	@Override
	protected void trigger(final AbstractCreatureInPlay[] targetedCreatures) {
		accessApp().demandCreatureConsole(targetedCreatures[0]);
	}
}
