/*
 * Resolves creature token images by ID: IDs 0..127 return the shared anonymous image, and all
 * other IDs, negatives included, are fetched from the image provider under the "CTR" key. A null
 * result or any exception is logged and answered with slot 0 of the built-in table. The
 * constructor fills that table before any lookup, because getImage and getAnonymous both read slot
 * 0.
 */
package com.calsatro.d20.common.util.provider;

import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.res.UnknownEntityException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.io.IOException;

public class Creature extends ImageProviderCategory {
	private Image[] _builtIn;

	public Creature(ImageProvider imageProvider) {
		super(imageProvider, "CTR");
		buildBuiltIn();
	}

	@Override
	protected Image buildAnonymous() {
		return ImageProviderCategory.COMMON_ANONYMOUS;
	}
	
	public void buildBuiltIn() {
		_builtIn = new Image[128];
		int i = 0;
		_builtIn[i++] = buildAnonymous();
		// Every one of the 128 slots refers to the same image held in slot 0.
		for (; i < 128; i++) {
			_builtIn[i] = _builtIn[0];
		}
	}

	@Override
	public Image getImage(short imageID) {
		try {
			// hack: Default Creature Tokens are 0..127
			if (0 <= imageID && imageID < 128)
				return COMMON_ANONYMOUS;

			Image image = imageProvider.getEntityAsImage("CTR", imageID);
			if (null != image) {
				return image;
			}
			LoggingManager.warn(ImageProvider.class, "Unexpected null image for creature: "
					+ imageID);
			// A null from the provider counts as a failure, so callers never receive null here.
			return _builtIn[0];
		}
		catch (UnknownEntityException uee) {
			LoggingManager.info(ImageProvider.class, "CTR getImage() failed, probably due to invalid imageID");
			return _builtIn[0];
		}
		catch (IOException ioe) {
			LoggingManager.warn(ImageProvider.class, ioe.getMessage());
			return _builtIn[0];
		}
		catch (Exception e) {
			LoggingManager.severe(ImageProvider.class, "Unexpected issue", e);
			return _builtIn[0];
		}
	}

	@Override
	public Image getAnonymous() {
		return _builtIn[0];
	}
}
