package com.calsatro.d20.common.live.content;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the live session alive whenever the admin manager's user changes tabs.
 */
final class KeepAliveChangeAdapter implements ChangeListener {
	private final AdminManagerWRP _wrp;

	KeepAliveChangeAdapter(AdminManagerWRP wrp) {
		_wrp = wrp;
	}

	@Override
	public void stateChanged(ChangeEvent ce) {
		_wrp.keepAlive();
	}
}
