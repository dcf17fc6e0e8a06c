package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * One gold package on sale: the gold it gives, its price as shown, and where to buy it.
 */
public class PurchaseGold implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _gold;
	private final String _price;
	private final String _purchaseURL;

	public PurchaseGold(int gold, String price, String purchaseURL) {
		_gold = gold;
		_price = price;
		_purchaseURL = purchaseURL;
	}

	public int getGold() {
		return _gold;
	}

	public String getPrice() {
		return _price;
	}

	public String getPurchaseURL() {
		return _purchaseURL;
	}

	@Override
	public String toString() {
		return "PurchaseGold (" + _gold + ", " + _price + ", " + _purchaseURL + ")";
	}
}
