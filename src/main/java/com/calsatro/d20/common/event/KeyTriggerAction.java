/*
 * Swing action that fires an AbstractKeyTrigger through forceTrigger and can also advertise a
 * single-character accelerator, with Alt as the only possible modifier.
 */
package com.calsatro.d20.common.event;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class KeyTriggerAction extends AbstractAction
{
	private AbstractKeyTrigger _trigger;

	public KeyTriggerAction(String name, AbstractKeyTrigger trigger) {
		super(name);
		
		_trigger = trigger;
	}
	
	public KeyTriggerAction(String name, char key, AbstractKeyTrigger trigger, boolean hasHotkey) {
		this(name, key, trigger, hasHotkey, false);
	}
	
	public KeyTriggerAction(String name, char key, AbstractKeyTrigger trigger, boolean hasHotkey, boolean onAlt) {
		this(name, trigger);
		
		if (hasHotkey) {
			int modifiers = 0;
			if (onAlt) {
				modifiers=KeyEvent.ALT_DOWN_MASK;
			}
			
			// The character is mapped to an extended key code so the accelerator stroke matches
			// the key that produces it, and modifiers stay zero unless onAlt is set.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(key), modifiers));
		}
	}

	public final void actionPerformed(ActionEvent e) {
		// The trigger runs in a later pass of the event dispatch thread, after this action event
		// returns, and any exception is logged rather than passed on.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					_trigger.forceTrigger();
				} catch (Exception e) {
					LoggingManager.severe(KeyTriggerAction.class, "Unexpected exception", e);
				}
			}
		});
	}
}
