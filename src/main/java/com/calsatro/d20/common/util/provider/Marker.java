package com.calsatro.d20.common.util.provider;

import com.calsatro.d20.common.util.ImageProvider;

/**
 * Map marker icons, the "MARKERS" category. Built-in ids and failed lookups get the common anonymous image.
 */
public class Marker extends ImageProviderCategory {

	public Marker(ImageProvider imageProvider) {
		super(imageProvider, ImageProvider.Categories.MARKERS);
	}
}
