/*
 * Base for anything that can be targeted. Subclasses supply a display name, an image from an
 * ImageProvider, visibility and a footprint rectangle. initializeTransient and verify do nothing
 * unless overridden.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;

public abstract class Target_Abstract implements Serializable {
	public abstract String declareName();

	public abstract Image declareImage(ImageProvider in);

	public void initializeTransient(AbstractApp app) {
		/* NOP */}
	
	public abstract boolean isVisible();
	
	public abstract Rectangle accessFootprint();

	public void verify(AbstractApp app) throws UserVisibleException {
		/*NOP*/
	}
}
