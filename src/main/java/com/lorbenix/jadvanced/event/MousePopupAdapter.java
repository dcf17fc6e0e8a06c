package com.lorbenix.jadvanced.event;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows the menu from buildPopupMenu() where the platform's popup trigger happens (press on
 * some systems, release on others).
 */
public abstract class MousePopupAdapter extends MouseAdapter {

	protected abstract JPopupMenu buildPopupMenu();

	@Override
	public void mousePressed(MouseEvent me) {
		showIfTriggered(me);
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		showIfTriggered(me);
	}

	private void showIfTriggered(MouseEvent me) {
		if (!me.isPopupTrigger())
			return;
		JPopupMenu menu = buildPopupMenu();
		if (null != menu)
			menu.show(me.getComponent(), me.getX(), me.getY());
	}
}
