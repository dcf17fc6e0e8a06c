package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * Sent by the server when a gold purchase completed: the gold bought and the new balance.
 */
public class GoldPurchaseUpdate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _goldPurchased;
	private final int _goldBalance;

	public GoldPurchaseUpdate(int goldPurchased, int goldBalance) {
		_goldPurchased = goldPurchased;
		_goldBalance = goldBalance;
	}

	@Override
	public String toString() {
		return "GoldPurchaseUpdate (" + _goldPurchased + ", " + _goldBalance + ")";
	}
}
