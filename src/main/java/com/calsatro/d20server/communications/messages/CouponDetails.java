package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * A coupon the user holds, with the code that unlocks coupon-only purchase options.
 */
public class CouponDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _id;
	private final String _code;
	private final boolean _exchanged;
	private final boolean _expired;

	public CouponDetails(int id, String code, boolean exchanged, boolean expired) {
		_id = id;
		_code = code;
		_exchanged = exchanged;
		_expired = expired;
	}

	public int getID() {
		return _id;
	}

	public boolean isExchanged() {
		return _exchanged;
	}

	public boolean isExpired() {
		return _expired;
	}

	/**
	 * A coupon still usable whose code is the one the option needs.
	 */
	public boolean unlocks(PurchaseOption option) {
		return !_exchanged && !_expired && option.needsCoupon() && option.getCoupon().equalsIgnoreCase(_code);
	}
}
