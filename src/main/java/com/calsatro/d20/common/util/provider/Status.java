package com.calsatro.d20.common.util.provider;

import com.calsatro.d20.common.util.ImageProvider;

/**
 * Status overlay images, the "STATUS" category. Built-in ids and failed lookups get the common anonymous image.
 */
public class Status extends ImageProviderCategory {

	public Status(ImageProvider imageProvider) {
		super(imageProvider, ImageProvider.Categories.STATUS);
	}
}
