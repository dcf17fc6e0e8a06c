/*
 * Groups the purchase options offered under one purchase key by product and slot count, orders
 * those groups by price, and picks the cheapest option in a group that the user is allowed to buy.
 * defineCollapsedOptions builds the grouped map with coupon-less keys. determineDesiredOption then
 * walks one group's list and returns a key carrying the coupon it used, if any.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Equality and hashing use only the product and the extra-slot count, so options differing in
 * price or coupon land in the same group; ordering uses price alone.
 */
public final class CollaspedOptionKey
		implements Comparable<CollaspedOptionKey> {

	private final PurchaseOption _option;
	private final CouponDetails _coupon;

	private CollaspedOptionKey(PurchaseOption option, CouponDetails coupon) {
		_option = option;
		_coupon = coupon;
	}

	private CollaspedOptionKey(PurchaseOption option) {
		this(option, null);
	}

	public PurchaseOption getOption() {
		return _option;
	}

	public boolean hasCoupon() {
		return null != _coupon;
	}

	/**
	 * Throws when no coupon is held, so callers must check hasCoupon first or use resolveCouponId.
	 */
	public int accessCouponId() {
		if (null == _coupon)
			throw new UnsupportedOperationException("Coupon id not supported when _coupon == null");

		return _coupon.getID();
	}

	/**
	 * Zero stands for "no coupon" here.
	 */
	public int resolveCouponId() {
		return hasCoupon() ? accessCouponId() : 0;
	}


	@Override
	public boolean equals(Object other) {
		return equals((CollaspedOptionKey) other);
	}

	public boolean equals(CollaspedOptionKey other) {

		return _option.getProduct().equals(other._option.getProduct())
				&&
				_option.getExtraSlotsOrSlotsToAdd() == other._option.getExtraSlotsOrSlotsToAdd();
	}

	@Override
	public int hashCode() {

		int hashCode = 1;
		hashCode = 31 * hashCode + _option.getProduct().hashCode();
		hashCode = 31 * hashCode + _option.getExtraSlotsOrSlotsToAdd();
		return hashCode;
	}

	public String formatName() {
		return LivePanel_Abstract.formatProductName(_option.getProduct(), _option.getExtraSlotsOrSlotsToAdd());
	}

	public String formatProductPrice() {
		return _option.getPrice();
	}

	@Override
	public int compareTo(CollaspedOptionKey other) {

		// Cheaper sorts first: prices 4.99 and 9.99 give -1. Equal prices give 0 even for
		// different products.
		float price1 = _option.extractPrice();
		float price2 = other._option.extractPrice();
		if (price1 < price2)
			return -1;
		if (price1 > price2)
			return 1;
		return 0;
	}

	public static Map<CollaspedOptionKey, ArrayList<PurchaseOption>> defineCollapsedOptions(UserHomeServices userHome, String purchaseKey) throws UserVisibleException {
		HashMap<String, ArrayList<PurchaseOption>> allOptions = userHome.fetchPurchaseOptions();
		ArrayList<PurchaseOption> newOptions = allOptions.get(purchaseKey);


		HashMap<CollaspedOptionKey, ArrayList<PurchaseOption>> collapsedOptions = new HashMap<>();
		for (PurchaseOption option : newOptions)
			try {
				// An option whose price cannot be extracted throws here, so it is logged and
				// skipped before it is grouped.
				option.extractPrice();//check for invalid prices

				CollaspedOptionKey key = new CollaspedOptionKey(option);
				ArrayList<PurchaseOption> options = collapsedOptions.get(key);
				if (null == options) {
					options = new ArrayList<>();
					collapsedOptions.put(key, options);
				}
				options.add(option);
			} catch (Exception e) {
				LoggingManager.severe(LivePanel_Purchase.class, "ignored invalid option: " + option, e);
			}

		List<CollaspedOptionKey> sortedKeys = new ArrayList<>(collapsedOptions.keySet());
		// Collections.sort is stable, so keys with equal prices keep the HashMap's iteration
		// order.
		Collections.sort(sortedKeys);

		// The LinkedHashMap keeps the price order for callers that iterate the result.
		Map<CollaspedOptionKey, ArrayList<PurchaseOption>> collapsedAndSortedOptions = new LinkedHashMap<>();
		for (CollaspedOptionKey key : sortedKeys)
			collapsedAndSortedOptions.put(key, collapsedOptions.get(key));
		return collapsedAndSortedOptions;
	}

	public static CollaspedOptionKey determineDesiredOption(ArrayList<PurchaseOption> options, List<CouponDetails> coupons) {

		CollaspedOptionKey bestKey = null;
		// Starting at Float.MAX_VALUE lets the first eligible option win. The strict comparison
		// keeps the earlier option on ties. The result is null when the list is empty or every
		// option is coupon-gated without a matching coupon.
		float bestPrice = Float.MAX_VALUE;
		for (PurchaseOption option : options) {
			CouponDetails appliedCoupon = null;

			//if a coupon is needed to view this option, make sure the user has one.
			if (option.needsCoupon()) {
				for (CouponDetails coupon : coupons) {
					// The first held coupon that unlocks the option is applied, and any later
					// matches are ignored.
					if (coupon.unlocks(option)) {
						appliedCoupon = coupon;
						break;
					}
				}
				//user does not have coupon to unlock - skip it.
				if (null == appliedCoupon)
					continue;
			}

			float price = option.extractPrice();
			if (price < bestPrice) {
				bestKey = new CollaspedOptionKey(option, appliedCoupon);
				bestPrice = price;
			}
		}

		return bestKey;
	}
}
