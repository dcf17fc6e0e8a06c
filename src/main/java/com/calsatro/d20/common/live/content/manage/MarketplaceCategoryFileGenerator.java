/*
 * Builds a category hierarchy from the pipe-separated category strings in a marketplace product
 * XML file, writes it as a nested, name-sorted categories XML file, and renders it as indented
 * text for logging. processProductData collects the distinct category strings and walks each one
 * level by level, finding or adding nodes in a shared root list. It then hands the tree to
 * writeOutput, which sorts and recurses through writeCategoryTreeOutput before saving with
 * MarketplaceConfigFileGenerator.
 */
package com.calsatro.d20.common.live.content.manage;

import com.ralvavia.plugin.api.XMLToDocumentHelper;
import com.calsatro.d20.D20;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class MarketplaceCategoryFileGenerator {
	private static final Logger lg = Logger.getLogger(MarketplaceCategoryFileGenerator.class);

	/**
	 * Orders sibling categories by name using String.compareTo, so the order is case-sensitive and
	 * uppercase letters sort before lowercase ones.
	 */
	private static class CategoryTreeComparator implements Comparator<CategoryTree> {

		public int compare(CategoryTree o1, CategoryTree o2) {
			return o1.getName().compareTo(o2.getName());
		}
		
	}
	
	/**
	 * Command-line entry that runs the conversion on fixed input and output paths and logs the
	 * resulting tree; a UserVisibleException is logged as fatal instead of escaping.
	 */
	public static void main(String[] args) {
		D20.initLog4J();
		try {
			List<CategoryTree> data = processProductData(
					new File("C:\\src\\classic-marketplace\\Data\\MarketplaceDataProduction.xml"),
					new File("E:\\PlayArea\\TestOutput.xml"));
			lg.info(formatStructure(data));
		} catch (UserVisibleException uve) {
			lg.fatal(uve);
		}
	} // end public static void main(String[] args)
	
	/**
	 * Linear search of one level by exact, case-sensitive name; returns null when no sibling
	 * matches, which processProductData treats as the signal to create the node.
	 */
	private static CategoryTree lookupCategoryTreeByName(List<CategoryTree> categoryTreeList, String name) {
		for(CategoryTree ct : categoryTreeList) {
			if(ct.getName().equals(name)) {
				return ct;
			}
		}
		
		return null;
	}
	
	/**
	 * Appends a category element with a name attribute under the given parent, then sorts this
	 * node's children by name and recurses, so the XML nests exactly as the tree does, in name
	 * order at every level.
	 */
	private static void writeCategoryTreeOutput(Document doc,Element parentElement, CategoryTree catTree) {
		Element categoryElement = doc.createElement("category");
		Attr attr = doc.createAttribute("name");
		attr.setValue(catTree.getName());
		categoryElement.setAttributeNode(attr);
		parentElement.appendChild(categoryElement);
		List<CategoryTree> children = catTree.getChildren();
		// The sort reorders, in place, the list that getChildren returns.
		Collections.sort(children,new CategoryTreeComparator());
		for(CategoryTree childCatTree : children) {
			writeCategoryTreeOutput(doc, categoryElement, childCatTree);
		} // end for(CategoryTree childCatTree : children)
	}

	private static void writeOutput(File outputFile, List<CategoryTree> rootCategoryList) throws Exception {
		Document doc = MarketplaceConfigFileGenerator.generateDocument();

		Element rootElement = doc.createElement("categories");
		doc.appendChild(rootElement);

		// Sorting in place also reorders the list processProductData returns, so callers see the
		// roots in name order once output has been written.
		Collections.sort(rootCategoryList,new CategoryTreeComparator());
		for(CategoryTree catTree : rootCategoryList) {
			writeCategoryTreeOutput(doc, rootElement, catTree);
		} // end for(CategoryTree catTree : rootCategoryList) 
		
		MarketplaceConfigFileGenerator.writeDocument(doc, outputFile);
	} // end writeOutput(File outputFile, List<CategoryTree> rootCategoryList)
	
	public static List<CategoryTree> processProductData(File productDataFile,File categoriesOutputFile) throws UserVisibleException {
		try {
			Document xmlDocument = XMLToDocumentHelper.loadDocument(productDataFile);

			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			// Selects every category child of every product element; a product with several
			// category elements contributes each one.
			XPathExpression expr = xpath.compile("/marketplace/product/category");

			NodeList categoryNodeList = (NodeList) expr.evaluate(
					xmlDocument, XPathConstants.NODESET);
			
			lg.debug("NL count = " + categoryNodeList.getLength());

			HashSet<String> categoryHashSet = new HashSet<String>(); // we are using HashSet so that only unique categories are retained
			for (int whichNode = 0; whichNode < categoryNodeList.getLength(); whichNode++) {
				Node categoryNode = categoryNodeList.item(whichNode);
				// Takes the text of the first child node, so the category element is expected to
				// hold the path as plain text, e.g. "Maps|Dungeons".
				String categoryString = categoryNode.getFirstChild().getNodeValue();
				categoryHashSet.add(categoryString);
			} // end for (int whichNode = 0; whichNode < categoryNodeList.getLength(); whichNode++)

			List<CategoryTree> rootCategoryList = new ArrayList<CategoryTree>();
			// HashSet iteration order is unspecified, so roots and children are added in arbitrary
			// order; only the sorting steps give a fixed order.
			for (String rawCategoryString : categoryHashSet) {
				lg.debug(rawCategoryString);
				// Splits on a literal pipe: "Maps|Dungeons|Caves" gives three levels. String.split
				// drops trailing empty pieces, so "Maps|" yields just "Maps".
				String[] splits = rawCategoryString.split("\\|");
				// childList starts at the root level and moves one level down after each piece, so
				// a shared prefix such as "Maps" in "Maps|Towns" and "Maps|Caves" is reused rather
				// than duplicated.
				List<CategoryTree> childList = rootCategoryList;
				for (String split : splits) {
					CategoryTree catTree = lookupCategoryTreeByName(childList, split);
					if(catTree == null) {
						catTree = new CategoryTree(split);
						childList.add(catTree);
					} // end if(catTree == null)
					childList = catTree.getChildren();
				} // end for (String split : splits)
				writeOutput(categoriesOutputFile,rootCategoryList);
			} // end for (String rawCategoryString : categoryHashSet)

			return rootCategoryList;
		} catch (Exception e) {
			// Any failure from loading, XPath evaluation or writing is wrapped in one
			// UserVisibleException with the cause attached.
			throw new UserVisibleException("Failed to process product data", e);
		} // end catch (Exception e)
	}
	
	/**
	 * Produces a heading followed by one line per category, indented two spaces per depth; for a
	 * root Maps with child Caves the text is "Category Tree:\nMaps\n  Caves". Order follows the
	 * lists as they currently stand.
	 */
	static String formatStructure(List<CategoryTree> data) {
		StringBuilder msg = new StringBuilder("Category Tree:");
		for(CategoryTree item : data)
			formatStructure(item, msg, 0);
		return msg.toString();
	} // end formatStructure(List<CategoryTree> data) 
	
	private static void formatStructure(CategoryTree item,StringBuilder msg,int level) {
		msg.append('\n');
		// Counts down from level to zero, appending one two-space indent per pass; level 0 adds
		// nothing.
		for(int i = level; i-->0;) {
			msg.append("  ");
		} // end for(int i = level; i-->0;) 
		msg.append(item.getName());
		int nextLevel = level+1;
		for(CategoryTree item2 : item.getChildren()) {
			formatStructure(item2, msg,nextLevel);
		} // end for(CategoryTree item2 : item.getChildren()) 
	} // end private static void formatStructure(CategoryTree item,StringBuilder msg,int level)

} // end final class MarketplaceCategoryFileGenerator
