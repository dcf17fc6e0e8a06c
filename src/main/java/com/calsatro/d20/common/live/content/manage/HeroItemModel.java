/*
 * Holds the showcase's four strings and converts them to and from XML. load reads them from the
 * child elements of a node, and save builds a new heroItem element from the current values. In
 * between, the editing UI reads and writes them through the getters and setters. Each field starts
 * as an empty string, so a model that was never loaded saves four empty elements.
 */
package com.calsatro.d20.common.live.content.manage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The home page showcase: an image, the page it links to, a title and a text, kept as
 * &lt;heroItem&gt;&lt;image/&gt;&lt;link/&gt;&lt;title/&gt;&lt;text/&gt;&lt;/heroItem&gt;.
 */
final class HeroItemModel {
	private String _image = "";
	private String _link = "";
	private String _title = "";
	private String _text = "";

	void load(Node node) {
		NodeList children = node.getChildNodes();
		// Children are matched by node name only, and any other child, such as a whitespace text
		// node, is skipped. A missing child leaves its field as it was. A repeated child
		// overwrites the earlier one, so the last one wins.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			String name = child.getNodeName();
			if ("image".equals(name))
				_image = child.getTextContent().trim();
			else if ("link".equals(name))
				_link = child.getTextContent().trim();
			else if ("title".equals(name))
				_title = child.getTextContent().trim();
			else if ("text".equals(name))
				_text = child.getTextContent().trim();
		}
	}

	Element save(Document dom) {
		Element elem = dom.createElement("heroItem");
		elem.appendChild(MarketplaceModel.addTextNode(dom, "image", _image));
		elem.appendChild(MarketplaceModel.addTextNode(dom, "link", _link));
		elem.appendChild(MarketplaceModel.addTextNode(dom, "title", _title));
		elem.appendChild(MarketplaceModel.addTextNode(dom, "text", _text));
		return elem;
	}

	/**
	 * The "id" attribute as a product id, or null when absent or not a number.
	 */
	static Integer readProductId(Node node) {
		// Nodes without attributes, such as text nodes, give null here. For example, id=" 42 "
		// yields 42 after the trim, and id="x1" yields null.
		NamedNodeMap attributes = node.getAttributes();
		Node idNode = null != attributes ? attributes.getNamedItem("id") : null;
		if (null == idNode)
			return null;
		try {
			return Integer.valueOf(idNode.getNodeValue().trim());
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	String getImage() {
		return _image;
	}

	void setImage(String image) {
		_image = image;
	}

	String getLink() {
		return _link;
	}

	void setLink(String link) {
		_link = link;
	}

	String getTitle() {
		return _title;
	}

	void setTitle(String title) {
		_title = title;
	}

	String getText() {
		return _text;
	}

	void setText(String text) {
		_text = text;
	}
}
