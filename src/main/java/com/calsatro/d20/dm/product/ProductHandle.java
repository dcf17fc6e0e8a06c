/*
 * Holds one product's metadata: id, file specifier, name, category, integer price, and optional
 * fields from a paired Paizo record. The package-private constructors chain: the two-message
 * constructor passes values from ProductMetaData and PaizoProduct to the nine-argument one, which
 * calls the five-argument one and then sets the Paizo fields. Name and category are only assigned
 * through their setters, so they are never null, which equals and hashCode rely on. Equality and
 * hashing look only at id, name, category and price, so handles that differ only in specifier or
 * Paizo fields compare equal.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20server.communications.messages.PaizoProduct;
import com.calsatro.d20server.communications.messages.ProductMetaData;

public final class ProductHandle {
	private int _id;
	private String _specifier;

	private String _name;
	private String _category;

	private int _price;

	// The Paizo record paired with the Product; the id stays null until the server created it.
	private Integer _paizoProductId;
	private String _paizoCode;
	private String _paizoType;
	private String _paizoSuffix;
	private String _paizoCodeVersion;
	private double _suggestedRetailPrice;
	private double _offeringPrice;

	@Deprecated
	public ProductHandle() {
		// Yields id -1, empty specifier and category, name "?", price 0, and all Paizo fields
		// unset.
		this(-1, "", "?", "", 0);
	}

	ProductHandle(ProductMetaData product, PaizoProduct paizoProduct) {
		this(
				product.getId(),
				product.getFileSpecifier(),

				product.getName(),
				product.getCategory(),

				product.getPrice(),

				paizoProduct.getId(), paizoProduct.getPaizoCode(), paizoProduct.getProductType(), paizoProduct.getProductCodeSuffix());
		// The nine-argument constructor does not take these three values, so they are copied here
		// after it returns.
		_paizoCodeVersion = paizoProduct.getPaizoCodeVersion();
		_suggestedRetailPrice = paizoProduct.getSuggestedRetailPrice();
		_offeringPrice = paizoProduct.getOfferingPrice();
	}

	ProductHandle(int id, String specifier, String name, String category, int price, Integer paizoProductId, String paizoCode, String paizoType, String paizoSuffix) {
		this(id, specifier, name, category, price);
		_paizoProductId = paizoProductId;
		_paizoCode = paizoCode;
		_paizoType = paizoType;
		_paizoSuffix = paizoSuffix;
	}

	ProductHandle(int id, String specifier, String name, String category, int price) {
		_id = id;
		_specifier = specifier;

		// Going through the setters turns a null name into "?" and a null category into "", so
		// equals and hashCode can call methods on both fields safely.
		setName(name);
		setCategory(category);

		_price = price;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for a null argument, so equals(null) returns false.
		if (o instanceof ProductHandle) {
			ProductHandle other = (ProductHandle) o;
			return
					_id == other._id
					&& _name.equals(other._name)
					&& _category.equals(other._category)
					&& _price == other._price;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, so equal handles hash alike.
		// Changing id, name, category or price changes the hash, so a handle stored in a
		// hash-based collection goes stale if mutated there.
		int result = _id;
		result = 31 * result + _name.hashCode();
		result = 31 * result + _category.hashCode();
		result = 31 * result + _price;
		return result;
	}

	public int getId() {
		return _id;
	}

	@Deprecated
	public void setId(int id) {
		_id = id;
	}

	public String getSpecifier() {
		return _specifier;
	}

	public void setSpecifier(String specifier) {
		_specifier = specifier;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name != null ? name : "?";
	}

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		_category = category != null ? category : "";
	}

	public int getPrice() {
		return _price;
	}

	public void setPrice(int price) {
		_price = price;
	}

	public Integer getPaizoProductId() {
		return _paizoProductId;
	}

	public void setPaizoProductId(Integer paizoProductId) {
		_paizoProductId = paizoProductId;
	}

	/**
	 * The text fields below read "" when unset, as the editing card shows them.
	 */
	public String getPaizoCode() {
		return null != _paizoCode ? _paizoCode : "";
	}

	public void setPaizoCode(String paizoCode) {
		_paizoCode = paizoCode;
	}

	public String getPaizoType() {
		return null != _paizoType ? _paizoType : "";
	}

	public void setPaizoType(String paizoType) {
		_paizoType = paizoType;
	}

	public String getPaizoSuffix() {
		return null != _paizoSuffix ? _paizoSuffix : "";
	}

	public void setPaizoSuffix(String paizoSuffix) {
		_paizoSuffix = paizoSuffix;
	}

	public String getPaizoCodeVersion() {
		return null != _paizoCodeVersion ? _paizoCodeVersion : "";
	}

	public void setPaizoCodeVersion(String paizoCodeVersion) {
		_paizoCodeVersion = paizoCodeVersion;
	}

	public void setSuggestedRetailPrice(double suggestedRetailPrice) {
		_suggestedRetailPrice = suggestedRetailPrice;
	}

	public void setOfferingPrice(double offeringPrice) {
		_offeringPrice = offeringPrice;
	}

	@Override
	public String toString() {
		// Since the name is never null, a handle built with a null name prints as "?".
		return _name;
	}
}
