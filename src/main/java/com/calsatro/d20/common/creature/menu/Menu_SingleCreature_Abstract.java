package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.common.target.TargetsMultipleCreatures;

import javax.swing.JMenu;

import org.apache.log4j.Logger;

/**
 * Provides a menu that will examine the target, if there is a single creature
 * targeted, it will assign that creature to the {@link Menu_SingleCreature_Abstract}
 * {@link JMenu}.
 *
 */
public abstract class Menu_SingleCreature_Abstract<A extends AbstractApp<?>, C extends AbstractCreatureInPlay> extends JMenu
		implements TargetsMultipleCreatures {
	private static final Logger lg = Logger.getLogger(Menu_SingleCreature_Abstract.class);

	private final A _app;

	public Menu_SingleCreature_Abstract(String title, A app) {
		super(title);
		_app = app;
	}

	protected final A peekApp() {
		return _app;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void assignTarget(Target_MultipleCreatureInPlay target) {
		try {
			AbstractCreatureInPlay[] creatures = target.accessTargets(_app);
			// Enabled only for exactly one creature; none or several disables the menu without
			// updating it.
			if (creatures.length == 1) {
				setEnabled(true);
				C ctr =  (C) creatures[0];
				updateMenu(ctr);
			} else {
				setEnabled(false);
			}
		} catch (Exception e) {
			lg.error("Failed to update for target: " + target, e);
		}
	}

	protected abstract void updateMenu(C creature);
}
