package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.exception.VerificationException;

import javax.swing.JComponent;

/**
 * One part of the map configuration (name, size, colors, paths...). It checks its own input; a
 * failing check moves the focus to the offending field unless the check is a silent one.
 */
abstract class ConfigureVC extends D20AbstractMVC {
	private ValidationListener _validiator;

	final void pokeValiditor(ValidationListener validiator) {
		_validiator = validiator;
	}

	public abstract void verify() throws VerificationException;

	/**
	 * Whether this part only applies to maps made from an image.
	 */
	abstract boolean requiresImage();

	protected final void requestFocusIfNotValidating(JComponent comp) {
		if (null == _validiator || !_validiator.isValidating())
			comp.requestFocus();
	}
}
