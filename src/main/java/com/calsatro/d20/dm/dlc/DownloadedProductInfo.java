package com.calsatro.d20.dm.dlc;

import com.calsatro.d20server.communications.messages.ProductMetaData;

/**
 * What is kept on disk beside a downloaded (or downloadable) product: its id, listing data and the
 * licence holder it was downloaded for.
 */
public final class DownloadedProductInfo {
	private int _id;
	private String _name;
	private String _publisher;
	private String _category;
	private String _version;
	private String _owner;

	public DownloadedProductInfo(ProductMetaData product, String owner) {
		_id = product.getId();
		_name = product.getName();
		_publisher = product.getPublisher();
		_category = product.getCategory();
		_version = product.getVersion();
		_owner = owner;
	}

	public int getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getPublisher() {
		return _publisher;
	}

	public String getCategory() {
		return _category;
	}
}
