package com.lorbenix.jadvanced.window;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps a window at a fixed location: whenever it is moved, it is put back.
 */
public class WinImmobilizerAgent extends ComponentAdapter {

	private final Point _location;

	public WinImmobilizerAgent(Point location) {
		_location = new Point(location);
	}

	@Override
	public void componentMoved(ComponentEvent ce) {
		Component c = ce.getComponent();
		if (!_location.equals(c.getLocation()))
			c.setLocation(_location);
	}
}
