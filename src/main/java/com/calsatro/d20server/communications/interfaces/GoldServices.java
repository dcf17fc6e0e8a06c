/*
 * Declares the gold calls for a logged-on user: listing the packages on sale, reading the balance
 * as a whole number and redeeming a voucher code.
 */
package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.exceptions.CouponAlreadyHeldException;
import com.calsatro.d20server.communications.exceptions.InvalidCouponCodeException;
import com.calsatro.d20server.communications.messages.GoldRedemption;
import com.calsatro.d20server.communications.messages.PurchaseGold;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.util.List;

/**
 * The user's gold: what can be bought, the balance and voucher redemption.
 */
public interface GoldServices {
	List<PurchaseGold> getGoldPurchases() throws TransportException;

	int getGoldBalance() throws TransportException;

	/**
	 * Besides transport failure, declares two coupon exceptions that the caller must handle;
	 * success answers with a GoldRedemption.
	 */
	GoldRedemption redeemGoldVoucherCode(String voucherCode) throws InvalidCouponCodeException, CouponAlreadyHeldException, TransportException;
}
