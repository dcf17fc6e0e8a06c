package com.calsatro.d20.common.map.mouse;

import com.calsatro.d20.common.D20LF;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * A popup menu that is filled anew each time it is shown.
 */
public abstract class GenericMouserMenu {

	protected abstract void populateMenu(JPopupMenu menu);

	public final void showMenu(Component invoker, int x, int y) {
		JPopupMenu menu = D20LF.Mn.popup();
		populateMenu(menu);
		menu.show(invoker, x, y);
	}
}
