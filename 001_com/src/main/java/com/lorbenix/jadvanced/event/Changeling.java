package com.lorbenix.jadvanced.event;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base for models that tell change listeners when they change.
 */
public class Changeling {

	private final CopyOnWriteArrayList<ChangeListener> _changeListeners = new CopyOnWriteArrayList<ChangeListener>();

	public void addChangeListener(ChangeListener cl) {
		_changeListeners.addIfAbsent(cl);
	}

	protected void notifyChangeListeners() {
		ChangeEvent ce = new ChangeEvent(this);
		for (ChangeListener cl : _changeListeners)
			cl.stateChanged(ce);
	}
}
