package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * The server's answer to a purchase: either it is done, or the user completes it on PayPal at the
 * given URL.
 */
public class PurchaseDirector implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _purchaseURL;

	public PurchaseDirector(String purchaseURL) {
		_purchaseURL = purchaseURL;
	}

	public boolean directToPaypal() {
		return _purchaseURL != null && !_purchaseURL.isEmpty();
	}

	public String getPurchaseURL() {
		return _purchaseURL;
	}
}
