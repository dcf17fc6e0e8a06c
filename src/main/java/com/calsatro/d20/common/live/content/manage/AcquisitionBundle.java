package com.calsatro.d20.common.live.content.manage;

import java.io.File;

/**
 * What one download of the marketplace state produced: the product data, the category file
 * generated from it, and the model built from both and the config files.
 */
final class AcquisitionBundle {
	final File _productDataFile;
	final File _categoriesOutputFile;
	final MarketplaceModel _model;

	AcquisitionBundle(File productDataFile, File categoriesOutputFile, MarketplaceModel model) {
		_productDataFile = productDataFile;
		_categoriesOutputFile = categoriesOutputFile;
		_model = model;
	}
}
