/*
 * Carries one marketplace product's description between client and server. The descriptive fields
 * and the company are fixed at construction, while the ID, the three URLs and the published and
 * deleted flags can change later through setters. The shorter constructor delegates to the longer
 * one and reuses the publisher as the company name.
 */
package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * Marketplace description of one content product. The file specifier names its content on the
 * server; the ID is given by the server.
 */
public class ProductMetaData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Not final and set by neither constructor, so it reads 0 until setId is called, and toString
	 * then shows "id 0".
	 */
	private int _id;
	private final String _fileSpecifier;
	private final String _name;
	private final String _category;
	/**
	 * An int, so prices are whole amounts of gold.
	 */
	private final int _price;
	private String _descriptionURL;
	private final String _publisher;
	private String _thumbnailURL;
	private String _fullImageURL;
	private final int _companyID;
	private final String _version;
	private final String _companyName;
	/**
	 * Both flags start false, so a new product is neither published nor deleted until a setter
	 * changes it.
	 */
	private boolean _published;
	private boolean _deleted;

	public ProductMetaData(String fileSpecifier, String name, String category, int price, String descriptionURL, String publisher,
			String thumbnailURL, String fullImageURL, int companyID, String version) {
		// With no company name given, the publisher doubles as it; _companyName has no getter, so
		// only toString shows a difference between the two constructors.
		this(fileSpecifier, name, category, price, descriptionURL, publisher, thumbnailURL, fullImageURL, companyID, version, publisher);
	}

	public ProductMetaData(String fileSpecifier, String name, String category, int price, String descriptionURL, String publisher,
			String thumbnailURL, String fullImageURL, int companyID, String version, String companyName) {
		_fileSpecifier = fileSpecifier;
		_name = name;
		_category = category;
		_price = price;
		_descriptionURL = descriptionURL;
		_publisher = publisher;
		_thumbnailURL = thumbnailURL;
		_fullImageURL = fullImageURL;
		_companyID = companyID;
		_version = version;
		_companyName = companyName;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public String getFileSpecifier() {
		return _fileSpecifier;
	}

	public String getName() {
		return _name;
	}

	public String getCategory() {
		return _category;
	}

	/**
	 * In gold.
	 */
	public int getPrice() {
		return _price;
	}

	public String getDescriptionURL() {
		return _descriptionURL;
	}

	public void setDescriptionURL(String descriptionURL) {
		_descriptionURL = descriptionURL;
	}

	public String getPublisher() {
		return _publisher;
	}

	public String getThumbnailURL() {
		return _thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		_thumbnailURL = thumbnailURL;
	}

	public String getFullImageURL() {
		return _fullImageURL;
	}

	public void setFullImageURL(String fullImageURL) {
		_fullImageURL = fullImageURL;
	}

	public int getCompanyID() {
		return _companyID;
	}

	/**
	 * The app version the content was made with.
	 */
	public String getVersion() {
		return _version;
	}

	public boolean isPublished() {
		return _published;
	}

	public void setPublished(boolean published) {
		_published = published;
	}

	public boolean isDeleted() {
		return _deleted;
	}

	public void setDeleted(boolean deleted) {
		_deleted = deleted;
	}

	@Override
	public String toString() {
		// Uses _companyName, not _publisher; e.g. name "Map", specifier "maps/a", unset ID and
		// company "P" give "Map (maps/a, id 0, P)".
		return _name + " (" + _fileSpecifier + ", id " + _id + ", " + _companyName + ")";
	}
}
