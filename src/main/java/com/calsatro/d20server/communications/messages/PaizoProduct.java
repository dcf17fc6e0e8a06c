/*
 * Holds a product's listing in the partner store as a mutable, serializable bean: an empty
 * constructor, then one setter per field. Every field starts at its Java default, so strings stay
 * null and both prices 0.0 until set.
 */
package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * A marketplace product's listing in the partner store: its product code, type, suffix and prices
 * in dollars. The ID is null until the server stored it.
 */
public class PaizoProduct implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An Integer rather than an int, so an unset ID reads as null instead of 0.
	 */
	private Integer _id;
	/**
	 * Not to be confused with _id: this is the marketplace product's ID, and it reads 0 until
	 * setProductId is called.
	 */
	private int _productId;
	private String _paizoCode;
	private String _paizoCodeVersion;
	private String _productType;
	private String _productCodeSuffix;
	private double _suggestedRetailPrice;
	private double _offeringPrice;

	public PaizoProduct() {
	}

	public Integer getId() {
		return _id;
	}

	public void setId(Integer id) {
		_id = id;
	}

	/**
	 * The marketplace product this listing is for.
	 */
	public int getProductId() {
		return _productId;
	}

	public void setProductId(int productId) {
		_productId = productId;
	}

	public String getPaizoCode() {
		return _paizoCode;
	}

	public void setPaizoCode(String paizoCode) {
		_paizoCode = paizoCode;
	}

	public String getPaizoCodeVersion() {
		return _paizoCodeVersion;
	}

	public void setPaizoCodeVersion(String paizoCodeVersion) {
		_paizoCodeVersion = paizoCodeVersion;
	}

	public String getProductType() {
		return _productType;
	}

	public void setProductType(String productType) {
		_productType = productType;
	}

	public String getProductCodeSuffix() {
		return _productCodeSuffix;
	}

	public void setProductCodeSuffix(String productCodeSuffix) {
		_productCodeSuffix = productCodeSuffix;
	}

	public double getSuggestedRetailPrice() {
		return _suggestedRetailPrice;
	}

	public void setSuggestedRetailPrice(double suggestedRetailPrice) {
		_suggestedRetailPrice = suggestedRetailPrice;
	}

	public double getOfferingPrice() {
		return _offeringPrice;
	}

	public void setOfferingPrice(double offeringPrice) {
		_offeringPrice = offeringPrice;
	}
}
