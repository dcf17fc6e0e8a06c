package com.calsatro.d20.dm.dlc.jfx;

/**
 * The calls the marketplace web page makes on the program.
 */
interface MarketplaceJSInterop {
	void importProduct(String productId);

	void buyProduct(String productId);

	void downloadProduct(String productId);
}
