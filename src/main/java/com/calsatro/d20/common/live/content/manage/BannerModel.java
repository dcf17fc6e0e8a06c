/*
 * Holds one banner's linked product id and image URL, read from and written back to a DOM element.
 * load takes the id through HeroItemModel.readProductId and takes the trimmed text of the last
 * image child it finds. save writes the id attribute only when an id is set, but always writes an
 * image element, even when it is empty.
 */
package com.calsatro.d20.common.live.content.manage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One rotating banner: an image and the product it leads to, kept as
 * &lt;banner id="..."&gt;&lt;image&gt;url&lt;/image&gt;&lt;/banner&gt;.
 */
final class BannerModel {
	/**
	 * null means no product is linked, and save then omits the id attribute.
	 */
	private Integer _productId = null;
	private String _image = "";

	void load(Node node) {
		_productId = HeroItemModel.readProductId(node);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ("image".equals(child.getNodeName()))
				_image = child.getTextContent().trim();
		}
	}

	Element save(Document dom) {
		Element elem = dom.createElement("banner");
		if (null != _productId)
			elem.setAttribute("id", _productId.toString());
		elem.appendChild(MarketplaceModel.addTextNode(dom, "image", _image));
		return elem;
	}

	Integer getProductId() {
		return _productId;
	}

	void setProductId(Integer productId) {
		_productId = productId;
	}

	String getImage() {
		return _image;
	}

	void setImage(String image) {
		_image = image;
	}

	@Override
	public String toString() {
		return "Banner(" + _productId + ", " + _image + ')';
	}
}
