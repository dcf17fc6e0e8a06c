/*
 * Holds the publisher's local state: user, company, FTP credentials, watermark path and a map of
 * product blueprints keyed by product id. Bean-style accessors sit alongside package-private peek
 * and poke helpers. It also turns a product handle into the two server message objects. The FTP
 * password is kept in encoded form: pokeFtpPass encodes it and peekFtpPass decodes it, while the
 * deprecated getter and setter work on the stored form directly.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20server.communications.messages.PaizoProduct;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ProductPublisherModel {

	private static final Logger lg = Logger.getLogger(ProductPublisherModel.class);

	private String _user;

	private CompanyHandle _company;

	private String _ftpUser;

	private String _ftpPass;

	private Map<Integer, ProductBlueprintModel> _blueprints;

	private String _watermarkPath;

	public ProductPublisherModel() {
		_user = "";

		_company = null;

		_ftpUser = "";
		_ftpPass = "";

		_blueprints = new HashMap<>();

		_watermarkPath = "";
	}

	/**
	 * The company must be set first, since its name and id fill the publisher fields. The
	 * remaining text slots start empty, and the client version comes from D20.VERSION.
	 */
	ProductMetaData buildProduct(String name, String specifier, String category, int price) {
		CompanyHandle company = getCompany();
		return new ProductMetaData(specifier, name, category, price, "", company.getName(), "", "",
				company.getId(), D20.VERSION, company.getName());
	}

    ProductMetaData buildProduct(ProductHandle handle) {
        return buildProduct(handle.getName(),handle.getSpecifier(),handle.getCategory(),handle.getPrice());
    }

    /**
     * Handle prices are in Gold; both prices here are the Gold price divided by 10.0, so 25 Gold
     * gives 2.5.
     */
    PaizoProduct buildPaizoProduct(ProductHandle handle) {
	    PaizoProduct paizoProduct = new PaizoProduct();
	    paizoProduct.setId(handle.getPaizoProductId());
	    paizoProduct.setProductId(handle.getId());
        paizoProduct.setPaizoCode(handle.getPaizoCode());
        paizoProduct.setProductType(handle.getPaizoType());
        paizoProduct.setProductCodeSuffix(handle.getPaizoSuffix());
        paizoProduct.setSuggestedRetailPrice(handle.getPrice()/10.0);
        paizoProduct.setOfferingPrice(handle.getPrice()/10.0);
        return paizoProduct;
    }

	/**
	 * Checks only for null, so the empty string set by the constructor counts as a user.
	 */
	public boolean hasUser() {
		return null != _user;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		_user = user;
	}

	public boolean hasCompany() {
		return null != _company;
	}

	public CompanyHandle getCompany() {
		return _company;
	}

	public void setCompany(CompanyHandle company) {
		_company = company;
	}

	/**
	 * Emptiness check that relies on the constructor's non-null default.
	 */
	boolean hasFtpUser() {
		return !_ftpUser.isEmpty();
	}

	public String getFtpUser() {
		return _ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		_ftpUser = ftpUser;
	}

	boolean hasFtpPass() {
		return !_ftpPass.isEmpty();
	}

	@Deprecated
	public String getFtpPass() {
		return _ftpPass;
	}

	/**
	 * Decodes the stored form; any library failure is wrapped so it can be shown to the user.
	 */
	String peekFtpPass() throws UserVisibleException {
		try {
			return ObjectLibrary.decodeText(_ftpPass, true);
		} catch (Exception e) {
			throw new UserVisibleException("Failed to decode FTP password", e);
		}
	}

	void pokeFtpPass(String pass) throws UserVisibleException {
		try {
			_ftpPass = ObjectLibrary.encodeText(pass, true);
		} catch (Exception e) {
			throw new UserVisibleException("Failed to encode FTP password", e);
		}
	}

	@Deprecated
    public void setFtpPass(String ftpPass) {
		_ftpPass = ftpPass;
	}

	/**
	 * The int overloads box to Integer and delegate, so both lookups use the map's key type.
	 */
	boolean hasBlueprint(int id) {
		return hasBlueprint(Integer.valueOf(id));
	}

	boolean hasBlueprint(Integer id) {
		return _blueprints.containsKey(id);
	}

	/**
	 * A duplicate id is only logged; the new blueprint then replaces the old one in the map.
	 */
	ProductBlueprintModel addBlueprint(ProductHandle handle) {
		int id = handle.getId();
		if ( hasBlueprint(id))
			lg.warn("There is already a local product with ID: "+id);
		ProductBlueprintModel blueprint = new ProductBlueprintModel(handle);
		_blueprints.put(id, blueprint);
		return blueprint;
	}

	/**
	 * Replace-only: unlike addBlueprint, an unknown id is rejected with IndexOutOfBoundsException.
	 */
	void pokeBlueprint(ProductBlueprintModel blueprint) {
		int id = blueprint.getHandle().getId();
		if( hasBlueprint(id) )
			_blueprints.put(id, blueprint);
		else
			throw new IndexOutOfBoundsException("No Blueprint found for id: "+id);
	}

	ProductBlueprintModel peekBlueprint(int id) {
		ProductBlueprintModel blueprint = peekBlueprint(Integer.valueOf(id));
		return blueprint;
	}

	/**
	 * Returns null for an id with no blueprint.
	 */
	ProductBlueprintModel peekBlueprint(Integer id) {
		return _blueprints.get(id);
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers change the model.
	 */
	public Map<Integer, ProductBlueprintModel> getBlueprints() {
		return _blueprints;
	}

	public void setBlueprints(Map<Integer, ProductBlueprintModel> products) {
		_blueprints = products;
	}

	/**
	 * True only for a path that is neither null nor empty.
	 */
	public boolean hasWatermark() {
		return null != _watermarkPath && !_watermarkPath.isEmpty();
	}

	public String getWatermarkPath() {
		return _watermarkPath;
	}

	public void setWatermarkPath(String watermarkPath) {
		_watermarkPath = watermarkPath;
	}
}
