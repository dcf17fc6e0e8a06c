/*
 * Holds one marketplace product as strings, filled either from a ProductMetaData message or from
 * an XML element, and read back through getters. Every field starts as an empty string and the
 * live flag starts true, so any field a load does not set keeps its earlier value.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserVisibleException;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class MarketplaceProductModel
{
	private static final Logger lg = Logger.getLogger(MarketplaceProductModel.class);

	private String _id = "";
	private String _category = "";
	private String _version = "";
	private String _name = "";
	private String _price = "";
	private String _desc = "";
	private String _publisher = "";
	private String _thumbnail = "";
	private String _image = "";
	private String _path = "";
	
	private boolean _live = true;
	
	void load(ProductMetaData md)
	{
		// Numeric id and price become decimal strings, so a price of 250 is stored as "250" and
		// both load paths give the same field types.
		_id = Integer.toString(md.getId());
		_category = md.getCategory();
		_version = md.getVersion();
		_name = md.getName();
		_price = Integer.toString(md.getPrice());
		_desc = md.getDescriptionURL();
		_publisher = md.getPublisher();
		_thumbnail = md.getThumbnailURL();
		_image = md.getFullImageURL();
		// Metadata carries no path, so the path is cleared rather than left over from an earlier
		// load.
		_path = "";
		_live = md.isPublished();
	}
	
	void load(Node n) throws UserVisibleException
	{
		// Requires an id attribute on the element: without one, getNamedItem yields null before
		// getNodeValue is called on it.
		final NamedNodeMap attribs = n.getAttributes();
		final Node atNode = attribs.getNamedItem("id");
		_id = atNode.getNodeValue();
		
		NodeList children = n.getChildNodes();
		int numChildren = children.getLength();
		// Child elements are matched by exact node name. Unknown names and text or whitespace
		// nodes are skipped, and a repeated element overwrites the earlier one. The live flag is
		// never changed on this path.
		for (int i = 0; i < numChildren; i++){
			Node c = children.item(i);
			
			String name = c.getNodeName();
			lg.trace( "Found: " + name );
			if("category".equals(name)){
				_category = c.getTextContent();
			} else if("version".equals(name)){
				_version = c.getTextContent();
			} else if("name".equals(name)){
				_name = c.getTextContent();
			} else if("price".equals(name)){
				_price = c.getTextContent();
			} else if("description".equals(name)){
				_desc = c.getTextContent();
			} else if("publisher".equals(name)){
				_publisher = c.getTextContent();
			} else if("thumbnail".equals(name)){
				_thumbnail = c.getTextContent();
			} else if("image".equals(name)){
				_image = c.getTextContent();
			} else if("path".equals(name)){
				_path = c.getTextContent();
			}
		}
	}
	
	public String getId()
	{
		return _id;
	}

	public String getCategory() {
		return _category;
	}

	public String getVersion() {
		return _version;
	}

	public String getName() {
		return _name;
	}

	public String getPrice() {
		return _price;
	}

	public String getDesc() {
		return _desc;
	}

	public String getPublisher() {
		return _publisher;
	}

	public String getThumbnail() {
		return _thumbnail;
	}

	public String getImage() {
		return _image;
	}

	public String getPath() {
		return _path;
	}
	
	public boolean isLive() {
		return _live;
	}
}
