/*
 * Wraps a component in a BorderLayout container that calls the given listener once, with command
 * "FirstTimePainted", right after its first paint.
 */
package com.calsatro.d20.laf;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class FirstTimeTrigger{
	public static JComponent wrap( Component content, ActionListener listener ) {
		class Wrapper extends JComponent{
			private boolean _virgin;
			Wrapper( Component content ) {
				_virgin = true;
				setLayout( new BorderLayout() );
				add( content );
			}
			
			/**
			 * super.paint runs first so the content is drawn before the listener fires; a listener
			 * exception is logged and the flag still clears, so it never fires twice.
			 */
			public void paint(Graphics g)
			{
				super.paint(g);
				if(_virgin) {
					try{
						listener.actionPerformed( new ActionEvent(this, 0, "FirstTimePainted") );
					}catch(Exception e){
						LoggingManager.severe(Wrapper.class, "Listener tripped", e );
					}
					
					_virgin = false;
				}
			}
		}
		return new Wrapper(content);
	}
}
