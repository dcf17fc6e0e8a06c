package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * The result of redeeming a gold voucher: the gold it gave and the new balance.
 */
public class GoldRedemption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _goldRedeemed;
	private final int _goldBalance;

	public GoldRedemption(int goldRedeemed, int goldBalance) {
		_goldRedeemed = goldRedeemed;
		_goldBalance = goldBalance;
	}

	public int getGoldRedeemed() {
		return _goldRedeemed;
	}

	public int getGoldBalance() {
		return _goldBalance;
	}

	@Override
	public String toString() {
		return "GoldRedemption (" + _goldRedeemed + ", " + _goldBalance + ")";
	}
}
