package com.calsatro.d20.common.util.provider;

import com.calsatro.d20.common.util.ImageProvider;

/**
 * Light source images, the "LIGHTS" category. Built-in ids and failed lookups get the common anonymous image.
 */
public class Light extends ImageProviderCategory {

	public Light(ImageProvider imageProvider) {
		super(imageProvider, ImageProvider.Categories.LIGHTS);
	}
}
