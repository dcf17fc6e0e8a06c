package com.calsatro.d20.common.lf.mvc;

import com.lorbenix.jadvanced.mvc.AbstractMVC;

import javax.swing.event.ChangeListener;

/**
 * The base of the program's view controllers.
 */
public abstract class D20AbstractMVC extends AbstractMVC {
	/**
	 * A listener that passes every change it hears on to this controller's listeners.
	 */
	public ChangeListener useAsChangeListener() {
		return ce -> notifyChangeListeners();
	}

	/**
	 * The name the controller goes by; its class's simple name unless overridden.
	 */
	public String getName() {
		return getClass().getSimpleName();
	}
}
