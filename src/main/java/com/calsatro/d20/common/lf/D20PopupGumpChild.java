package com.calsatro.d20.common.lf;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Window;
import java.awt.event.WindowEvent;

/**
 * A popup opened over another popup. Its OK commits against the parent; when it closes, the
 * parent takes the focus back.
 */
public abstract class D20PopupGumpChild extends D20PopupGump {
	private final D20PopupGump _parent;

	protected D20PopupGumpChild(D20PopupGump parent) {
		_parent = parent;
	}

	protected abstract void commit(D20PopupGump parentGump) throws UserVisibleException;

	@Override
	protected final void commit() throws UserVisibleException {
		commit(_parent);
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent we) {
		_parent.detachChild();
		Window parentWindow = _parent.accessWindow();
		if (null != parentWindow && parentWindow.isDisplayable())
			parentWindow.requestFocus();
	}
}
