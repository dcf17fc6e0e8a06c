package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * The server's leave to upload a product's content file: where to send it, and the product's ID.
 */
public class DLCContentUploadKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _productID;
	private final String _uploadURL;

	public DLCContentUploadKey(int productID, String uploadURL) {
		_productID = productID;
		_uploadURL = uploadURL;
	}

	public int getProductID() {
		return _productID;
	}

	public String getUploadURL() {
		return _uploadURL;
	}
}
