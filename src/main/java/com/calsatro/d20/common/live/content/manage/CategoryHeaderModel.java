/*
 * Holds one category's header image and text, keyed by the category name, and converts it to and
 * from a header element. load reads the name attribute and the trimmed text of the image and text
 * children, with a later duplicate child overwriting an earlier one. save always writes all three,
 * even when empty. generateCategoryHeadersFile gathers every header in the model into one
 * categoryHeaders document and writes it to the target file.
 */
package com.calsatro.d20.common.live.content.manage;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The header shown above one category's products: an image and a text, kept as
 * &lt;header name="category"&gt;&lt;image&gt;url&lt;/image&gt;&lt;text&gt;...&lt;/text&gt;&lt;/header&gt;.
 */
final class CategoryHeaderModel {
	private String _name = "";
	private String _image = "";
	private String _text = "";

	CategoryHeaderModel() {
	}

	CategoryHeaderModel(String name) {
		_name = name;
	}

	void load(Node node) {
		NamedNodeMap attributes = node.getAttributes();
		// DOM gives null attributes for non-element nodes. In that case, or when the attribute is
		// absent, the name keeps its previous value.
		Node nameNode = null != attributes ? attributes.getNamedItem("name") : null;
		if (null != nameNode)
			_name = nameNode.getNodeValue();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Children with other names, such as whitespace text nodes between elements, are
			// skipped.
			if ("image".equals(child.getNodeName()))
				_image = child.getTextContent().trim();
			else if ("text".equals(child.getNodeName()))
				_text = child.getTextContent().trim();
		}
	}

	Element save(Document dom) {
		Element elem = dom.createElement("header");
		// An empty name is still written, as name="".
		elem.setAttribute("name", _name);
		elem.appendChild(MarketplaceModel.addTextNode(dom, "image", _image));
		elem.appendChild(MarketplaceModel.addTextNode(dom, "text", _text));
		return elem;
	}

	/**
	 * Writes the model's headers, in category name order, as &lt;categoryHeaders&gt;.
	 */
	static void generateCategoryHeadersFile(File target, MarketplaceModel model) throws UserVisibleException {
		Document dom = MarketplaceConfigFileGenerator.generateDocument();
		Element root = dom.createElement("categoryHeaders");

		// The keys are copied so that sorting leaves the map alone. String order is
		// case-sensitive, so "Zebra" sorts before "apple".
		List<String> names = new ArrayList<String>(model.getCategoryHeaders().keySet());
		Collections.sort(names);
		for (String name : names)
			root.appendChild(model.getCategoryHeaders().get(name).save(dom));

		dom.appendChild(root);
		MarketplaceConfigFileGenerator.writeDocument(dom, target);
	}

	String getName() {
		return _name;
	}

	String getImage() {
		return _image;
	}

	void setImage(String image) {
		_image = image;
	}

	String getText() {
		return _text;
	}

	void setText(String text) {
		_text = text;
	}

	/**
	 * Only image and text count; a header with a name but neither of these is empty.
	 */
	boolean isEmpty() {
		return _image.isEmpty() && _text.isEmpty();
	}
}
