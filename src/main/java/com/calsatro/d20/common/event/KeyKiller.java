/*
 * Key listener that consumes every typed, pressed and released event it receives and logs each at
 * trace level, so the components it is attached to get no further key handling.
 */
package com.calsatro.d20.common.event;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.apache.log4j.Logger;

public class KeyKiller implements KeyListener
{
	private static final Logger lg = Logger.getLogger( KeyKiller.class );
	
	@Override
	public void keyTyped(KeyEvent e) {
		lg.trace("Consuming key: "+e);
		e.consume();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		lg.trace("Consuming key: "+e);
		e.consume();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		lg.trace("Consuming key: "+e);
		e.consume();
	}
}
