package com.lorbenix.jadvanced.mvc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A controller that builds its view on demand and tells listeners about actions and changes.
 */
public abstract class AbstractMVC {

	private JComponent _view;

	private final CopyOnWriteArrayList<ActionListener> _actionListeners = new CopyOnWriteArrayList<ActionListener>();

	private final CopyOnWriteArrayList<ChangeListener> _changeListeners = new CopyOnWriteArrayList<ChangeListener>();

	protected abstract JComponent buildContent_Initial();

	/**
	 * Builds a new view and keeps it as the current one.
	 */
	public JComponent buildView() {
		_view = buildContent_Initial();
		return _view;
	}

	/**
	 * The current view, built on first use.
	 */
	public JComponent getView() {
		if (null == _view)
			buildView();
		return _view;
	}

	public void addActionListener(ActionListener al) {
		_actionListeners.addIfAbsent(al);
	}

	protected void notifyActionListeners(ActionEvent ae) {
		for (ActionListener al : _actionListeners)
			al.actionPerformed(ae);
	}

	public void addChangeListener(ChangeListener cl) {
		_changeListeners.addIfAbsent(cl);
	}

	public void notifyChangeListeners() {
		ChangeEvent ce = new ChangeEvent(this);
		for (ChangeListener cl : _changeListeners)
			cl.stateChanged(ce);
	}
}
