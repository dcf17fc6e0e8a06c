/*
 * Parses XML files into normalized DOM documents with external entities, external DTD loading,
 * XInclude and entity expansion turned off. It also evaluates XPath expressions against any node
 * and reports a malformed expression as a UserVisibleException.
 */
package com.ralvavia.plugin.api;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * Reads XML files into DOM documents and queries them with XPath.
 */
public final class XMLToDocumentHelper {

	/**
	 * No instances are made; both methods are static.
	 */
	private XMLToDocumentHelper() {
	}

	public static Document loadDocument(File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// never resolve external entities or DTDs
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		Document doc = dbf.newDocumentBuilder().parse(file);
		// Merges adjacent text nodes and drops empty ones under the root, so each run of text is
		// one node for later XPath queries.
		doc.getDocumentElement().normalize();
		return doc;
	}

	/**
	 * A malformed expression is reported as a UserVisibleException.
	 */
	public static NodeList xpath(Node node, String expression) throws UserVisibleException {
		try {
			// A new XPath object is made on every call, so concurrent calls share none; the cast
			// holds because a node set is requested.
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, node, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new UserVisibleException("Failed to read XML at " + expression, e);
		}
	}
}
