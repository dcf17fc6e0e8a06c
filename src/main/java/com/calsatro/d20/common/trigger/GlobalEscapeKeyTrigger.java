package com.calsatro.d20.common.trigger;

import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.lorbenix.common.control.CanBeCancelled;

import java.awt.event.KeyEvent;

/**
 * Escape, without modifiers, cancels whatever is assigned as the current target (normally the map
 * view's current instrument). Nothing happens while no target is assigned.
 */
public class GlobalEscapeKeyTrigger extends AbstractKeyTrigger {

	private volatile CanBeCancelled _target;

	public GlobalEscapeKeyTrigger() {
		super(KeyEvent.VK_ESCAPE);
	}

	public void setTarget(CanBeCancelled target) {
		_target = target;
	}

	@Override
	protected void trigger() {
		CanBeCancelled target = _target;
		if (null != target)
			target.signalCancel("Escape key");
	}
}
