package com.lorbenix.jadvanced.event;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Turns key presses of Enter and Delete into pressedEnter() and pressedDelete().
 */
public class KeyPressedAdapter extends KeyAdapter {

	@Override
	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			pressedEnter();
			break;
		case KeyEvent.VK_DELETE:
			pressedDelete();
			break;
		default:
			break;
		}
	}

	public void pressedEnter() {}

	public void pressedDelete() {}
}
