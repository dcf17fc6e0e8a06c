package com.lorbenix.jadvanced.event;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base for models that tell change listeners when they change. The listeners are not part of
 * the model's saved state.
 */
public class Changeling implements Serializable {

	private transient CopyOnWriteArrayList<ChangeListener> _changeListeners;

	public synchronized void addChangeListener(ChangeListener cl) {
		if (null == _changeListeners)
			_changeListeners = new CopyOnWriteArrayList<ChangeListener>();
		_changeListeners.addIfAbsent(cl);
	}

	protected void notifyChangeListeners() {
		CopyOnWriteArrayList<ChangeListener> listeners = _changeListeners;
		if (null == listeners)
			return;
		ChangeEvent ce = new ChangeEvent(this);
		for (ChangeListener cl : listeners)
			cl.stateChanged(ce);
	}
}
