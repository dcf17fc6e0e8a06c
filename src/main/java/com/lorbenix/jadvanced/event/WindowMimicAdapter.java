package com.lorbenix.jadvanced.event;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Makes a companion window follow the window it listens to: it is disposed when the watched
 * window closes, and iconified or restored with it.
 */
public class WindowMimicAdapter extends WindowAdapter {

	private final Window _mimic;

	public WindowMimicAdapter(Window mimic) {
		_mimic = mimic;
	}

	@Override
	public void windowClosed(WindowEvent we) {
		_mimic.dispose();
	}

	@Override
	public void windowIconified(WindowEvent we) {
		if (_mimic instanceof Frame)
			((Frame) _mimic).setExtendedState(Frame.ICONIFIED);
	}

	@Override
	public void windowDeiconified(WindowEvent we) {
		if (_mimic instanceof Frame)
			((Frame) _mimic).setExtendedState(Frame.NORMAL);
	}
}
