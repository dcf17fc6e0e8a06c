package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abstract;
import com.calsatro.d20.dm.DM;

import java.awt.Component;

import javax.swing.JMenu;

/**
 * A named submenu of the judge's creature popup. Its items come from buildItems, in order; a null
 * item becomes a separator.
 */
public abstract class JudgeMenu_Creature_Abstract extends Menu_Creature_Abstract {

	private JMenu _menu;

	protected JudgeMenu_Creature_Abstract(DM app) {
		super(app);
	}

	protected final DM accessDM() {
		return (DM) accessApp();
	}

	protected abstract String declareName();

	protected abstract Component[] buildItems();

	/**
	 * Built on first access, so the items' triggers are registered before a target is assigned.
	 */
	public final JMenu accessMenu() {
		if (null == _menu) {
			_menu = D20LF.Mn.menu(declareName());
			for (Component item : buildItems()) {
				if (null == item)
					_menu.addSeparator();
				else
					_menu.add(item);
			}
		}
		return _menu;
	}
}
