/*
 * Base for RESCommon implementations that holds a replaceable image shaper, which subclasses apply
 * through shapeImage.
 */
package com.calsatro.res;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.image.BufferedImage;

public abstract class RESAbstractImpl implements RESCommon {

	protected RESAbstractImpl() {
	}

	private RESImageShaper _shaper = new RESImageShaper();

	protected final BufferedImage shapeImage(BufferedImage img) {
		// After pokeImageShaper(null), shapeImage logs a severe message and returns the input
		// image unchanged instead of throwing.
		if (null == _shaper) {
			LoggingManager.severe(RESAbstractImpl.class, "No shaper");
			return img;
		}
		return _shaper.shapeImage(img);
	}

	public final void pokeImageShaper(RESImageShaper shaper) {
		_shaper = shaper;
	}

}
