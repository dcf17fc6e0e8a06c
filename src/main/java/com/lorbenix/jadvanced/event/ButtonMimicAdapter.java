package com.lorbenix.jadvanced.event;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Makes any component act like a button: a left click on the subject fires an action event, with
 * the subject as its source, to the listener.
 */
public class ButtonMimicAdapter extends MouseAdapter {

	private final ActionListener _listener;

	private Component _subject;

	private boolean _armed = false;

	public ButtonMimicAdapter(Component subject, ActionListener listener) {
		_listener = listener;
		setSubject(subject);
	}

	/**
	 * Moves the adapter from the current subject (if any) to the new one (null detaches it).
	 */
	public void setSubject(Component subject) {
		if (null != _subject)
			_subject.removeMouseListener(this);
		_subject = subject;
		if (null != _subject)
			_subject.addMouseListener(this);
	}

	@Override
	public void mousePressed(MouseEvent me) {
		_armed = SwingUtilities.isLeftMouseButton(me);
	}

	/**
	 * Like a button, the action fires when the left button is released over the subject it was
	 * pressed on.
	 */
	@Override
	public void mouseReleased(MouseEvent me) {
		boolean armed = _armed;
		_armed = false;
		if (!armed || !SwingUtilities.isLeftMouseButton(me))
			return;
		Component source = me.getComponent();
		if (!source.isEnabled() || !source.contains(me.getPoint()))
			return;
		_listener.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, null, me.getWhen(), me.getModifiersEx()));
	}
}
