package com.calsatro.d20.dm.dlc;

import com.calsatro.d20server.communications.messages.ProductMetaData;

/**
 * Told about the marketplace purchases and downloads of the GM's products.
 */
public interface DownloadHandler {
	void startDownload(ProductMetaData product);

	void recognizePurchase(ProductMetaData product);

	void recognizeAbortedDownload(ProductMetaData product);

	void recognizeProductDownloaded(ProductMetaData product);
}
