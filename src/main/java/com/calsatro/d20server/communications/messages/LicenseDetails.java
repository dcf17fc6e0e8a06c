package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * One licence the user holds: its ID, the product it is for, and whether it is a full licence
 * (as opposed to a trial or player one).
 */
public class LicenseDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _id;
	private final String _product;
	private final boolean _full;

	public LicenseDetails(int id, String product, boolean full) {
		_id = id;
		_product = product;
		_full = full;
	}

	public int getID() {
		return _id;
	}

	public String getProduct() {
		return _product;
	}

	public boolean isFull() {
		return _full;
	}
}
