package com.lorbenix.jadvanced.panel;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A panel that tells its change listeners when its content changes; subclasses decide when.
 */
public class ChangeEventPanel extends JPanel {

	private final EventListenerList _changeListeners = new EventListenerList();

	public void addChangeListener(ChangeListener cl) {
		_changeListeners.add(ChangeListener.class, cl);
	}

	protected void notifyChangeListeners() {
		ChangeEvent ce = new ChangeEvent(this);
		for (ChangeListener cl : _changeListeners.getListeners(ChangeListener.class))
			cl.stateChanged(ce);
	}
}
