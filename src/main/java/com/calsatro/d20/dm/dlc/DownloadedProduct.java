package com.calsatro.d20.dm.dlc;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20server.communications.messages.ProductMetaData;

import java.io.File;
import java.io.IOException;

/**
 * An owned product as the content table lists it: its info, and its encrypted file, which exists
 * once the product is downloaded.
 */
public final class DownloadedProduct {
	private final File _file;
	private final DownloadedProductInfo _info;

	DownloadedProduct(File file, DownloadedProductInfo info) {
		_file = file;
		_info = info;
	}

	/**
	 * The key products are tracked by in maps and sets.
	 */
	public static Integer peekID(int productId) {
		return Integer.valueOf(productId);
	}

	public static Integer peekID(ProductMetaData product) {
		return peekID(product.getId());
	}

	public Integer peekID() {
		return peekID(_info.getId());
	}

	public DownloadedProductInfo getInfo() {
		return _info;
	}

	public File getFile() {
		return _file;
	}

	public boolean isLocal() {
		return _file.isFile();
	}

	/**
	 * Deletes the downloaded file; the info stays, so the product is listed for download again.
	 */
	public void removeFromLocal() throws IOException {
		if (_file.exists())
			FileLibrary.deleteOrThrow(_file);
	}

	@Override
	public String toString() {
		return _info.getName() + " (" + _info.getId() + ')';
	}
}
