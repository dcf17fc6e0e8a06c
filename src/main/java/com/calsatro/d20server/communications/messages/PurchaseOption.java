package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * One way to buy a licence product: how many extra slots it brings, its price as shown (e.g.
 * "$19.99"), and the coupon code it needs, if any.
 */
public class PurchaseOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _product;
	private final int _extraSlotsOrSlotsToAdd;
	private final String _price;
	private final String _description;
	private final String _coupon;

	public PurchaseOption(String product, int extraSlotsOrSlotsToAdd, String price, String description, String coupon) {
		_product = product;
		_extraSlotsOrSlotsToAdd = extraSlotsOrSlotsToAdd;
		_price = price;
		_description = description;
		_coupon = coupon;
	}

	public String getProduct() {
		return _product;
	}

	public int getExtraSlotsOrSlotsToAdd() {
		return _extraSlotsOrSlotsToAdd;
	}

	public String getPrice() {
		return _price;
	}

	/**
	 * The shown price as a number: "$19.99" gives 19.99. Throws NumberFormatException when the
	 * price holds no number.
	 */
	public float extractPrice() {
		String digits = _price.replaceAll("[^0-9.]", "");
		return Float.parseFloat(digits);
	}

	public String getDescription() {
		return _description;
	}

	public boolean needsCoupon() {
		return _coupon != null && !_coupon.isEmpty();
	}

	public String getCoupon() {
		return _coupon;
	}

	@Override
	public String toString() {
		return _product + " +" + _extraSlotsOrSlotsToAdd + " " + _price + (needsCoupon() ? " (coupon " + _coupon + ")" : "");
	}
}
