/*
 * Holds the marketplace data read from XML files: products keyed by id, the category tree,
 * tag-to-product sets, the hero item, featured product ids, category headers and banners. The load
 * methods fill these fields, and the getters and tag editing methods read and change them.
 * generateTagsFile and MarketplaceConfigFileGenerator write them back out. loadProducts must run
 * before loadConfig, because featured ids are kept only when the product is known, and getRecent
 * depends on the order in which products were loaded.
 */
package com.calsatro.d20.common.live.content.manage;

import com.ralvavia.plugin.api.XMLToDocumentHelper;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class MarketplaceModel {
	private static final Logger lg = Logger.getLogger(MarketplaceModel.class);

	/**
	 * LinkedHashMap keeps products in file order, which getRecent treats as age order; a repeated
	 * id replaces the model but keeps the position of its first appearance.
	 */
	private final Map<String, MarketplaceProductModel> _products = new LinkedHashMap<String, MarketplaceProductModel>();
	private final List<CategoryTree> _categories = new ArrayList<CategoryTree>();
	/**
	 * Maps each tag name to the ids of the products carrying it; removeTag drops a tag once its
	 * set is empty.
	 */
	private final Map<String,Set<String>> _tags = new HashMap<String,Set<String>>();
	private HeroItemModel _heroItem = new HeroItemModel();
	private final List<Integer> _featured = new ArrayList<Integer>();
	private final Map<String, CategoryHeaderModel> _categoryHeaders = new HashMap<String, CategoryHeaderModel>();
	private final List<BannerModel> _banners = new ArrayList<BannerModel>();
	
	/**
	 * Reads every product element in document order; loading more than once adds to or replaces
	 * entries rather than clearing them.
	 */
	void loadProducts(File productDataFile) throws UserVisibleException {
		try {
			Document xmlDocument = XMLToDocumentHelper.loadDocument(productDataFile);

			NodeList productsNodeList = XMLToDocumentHelper.xpath(xmlDocument, "/marketplace/product");
			int numProducts = productsNodeList.getLength();
			
			for(int i = 0; i < numProducts; i++) {
				Node productNode = productsNodeList.item(i);
				MarketplaceProductModel product = new MarketplaceProductModel(); 
				product.load(productNode);
				_products.put(product.getId(),product);
			}
		} catch (Exception e) {
			throw new UserVisibleException("Failed to process Marketplace data", e);
		}
	}
	
	/**
	 * Delegates tree building, and the writing of categoriesOutputFile, to
	 * MarketplaceCategoryFileGenerator, then appends the roots to any already held.
	 */
	void loadCategories(File productDataFile,File categoriesOutputFile) throws UserVisibleException {
		List<CategoryTree> data = MarketplaceCategoryFileGenerator.processProductData(productDataFile,categoriesOutputFile);
		lg.debug( MarketplaceCategoryFileGenerator.formatStructure(data) );
		_categories.addAll(data);
	}
	
	/**
	 * The hero item is replaced, while featured ids and banners are appended, so a second call
	 * adds to the earlier lists.
	 */
	void loadConfig(File file) throws UserVisibleException {
		if(null==file) throw new UserVisibleException("Config file not found on FTP");
		
		try {
			Document xmlDocument = XMLToDocumentHelper.loadDocument(file);
			
			_heroItem = loadHomeShowcase(xmlDocument);
			
			_featured.addAll( loadFeatured(xmlDocument) );
			
			_banners.addAll( loadBanners(xmlDocument) );
			
		} catch (Exception e) {
			throw new UserVisibleException("Failed to process Config data", e);
		}
	}
	
	/**
	 * A null file is not an error: it logs a warning and leaves the existing headers. Headers are
	 * keyed by name, so a later header with the same name replaces an earlier one.
	 */
	void loadCategoryHeaders(File file) throws UserVisibleException {
		if(null==file) {
			lg.warn("No category header file");
			return;
		}
		
		try {
			Document xmlDocument = XMLToDocumentHelper.loadDocument(file);

			NodeList headerList = XMLToDocumentHelper.xpath(xmlDocument, "/categoryHeaders/header");
			int num = headerList.getLength();
			for(int i = 0; i < num; i++) {
				Node node = headerList.item(i);
				
				CategoryHeaderModel model = new CategoryHeaderModel();
				model.load(node);
				
				_categoryHeaders.put( model.getName(), model );
			}
		} catch(Exception e) {
			throw new UserVisibleException("Failed to process category header data", e);
		}
	}
	
	/**
	 * Clears the tags first, so a null file leaves the model with no tags at all.
	 */
	void loadTags(File file) throws UserVisibleException {
		_tags.clear();
		if(null==file) {
			lg.warn("No tags file");
			return;
		}
		
		try {
			Document xmlDocument = XMLToDocumentHelper.loadDocument(file);
			NodeList tagsNodeList = XMLToDocumentHelper.xpath(xmlDocument, "/tags/tag");
			int num = tagsNodeList.getLength();
			for(int i = 0; i < num; i++) {
				Node node = tagsNodeList.item(i);
				NamedNodeMap attributes = node.getAttributes();
				Node tagNode = attributes.getNamedItem("name");
				if(null!=tagNode) {
					String tagName = tagNode.getNodeValue();
					// Child nodes include whitespace text nodes, whose getAttributes returns null;
					// the null check below skips them.
					NodeList productsNodeList = node.getChildNodes();
					Set<String> products = new HashSet<String>();
					int numProd = productsNodeList.getLength();
					for(int j = 0; j < numProd; j++) {
						Node prodNode = productsNodeList.item(j);
						NamedNodeMap attributes2 = prodNode.getAttributes();
						if(null != attributes2) {
							Node idNode = attributes2.getNamedItem("id");
							if(null!=idNode) {
								String productId = idNode.getNodeValue();
								products.add(productId);
							} else {
								lg.error("Product missing id for tag: "+tagName);	
							}
						}
					}
					lg.debug("Tag: "+tagName+" has products: "+ObjectLibrary.formatCollection(products, ", "));
					// A second tag element with the same name replaces the first one's product set
					// instead of merging with it.
					_tags.put(tagName, products);
				} else {
					lg.error("Tag is missing name");
				}
			}
		} catch(Exception e) {
			throw new UserVisibleException("Failed to process tags data", e);
		}
	}

	/**
	 * Only the first heroItem element is used; if there is none, a default HeroItemModel is
	 * returned.
	 */
	private HeroItemModel loadHomeShowcase(Document xmlDocument) throws UserVisibleException {
		NodeList homeShowcaseNodeList = XMLToDocumentHelper.xpath(xmlDocument, "/marketplaceConfig/heroItem");
		HeroItemModel model = new HeroItemModel();
		if(homeShowcaseNodeList.getLength()==0) { 
			lg.warn("home showcase not present");
		} else {
			model.load( homeShowcaseNodeList.item(0) );
		}
		
		return model;
	}
	
	private List<Integer> loadFeatured(Document xmlDocument) throws UserVisibleException {
		NodeList featuredList = XMLToDocumentHelper.xpath(xmlDocument, "/marketplaceConfig/featured/productRef");
		int numFeatured = featuredList.getLength();
		List<Integer> featured = new ArrayList<Integer>(numFeatured);
		for(int i = 0; i < numFeatured; i++) {
			Node node = featuredList.item(i);
			NamedNodeMap attributes = node.getAttributes();
			Node idNode = attributes.getNamedItem("id");
			String idValue = idNode.getNodeValue();
			// Ids not present in _products are dropped with a warning, so featured keeps only
			// loaded products; with no products loaded, every id is dropped.
			if(_products.containsKey(idValue)) {
				try {
					// The id must parse as a decimal integer; an unparseable one is logged and
					// skipped without stopping the loop.
					Integer id = Integer.valueOf(idValue);
					featured.add(id);
				}catch (Exception e) {
					lg.error("Failed to parse id: "+idValue,e);
				} // end catch (Exception e)
			} else {
				lg.warn("Product no longer present: "+idValue);	
			}
		}
		
		lg.debug("Found featured items: "+ObjectLibrary.formatList(featured, ", "));
		
		return featured;
	}
	
	private List<BannerModel> loadBanners(Document xmlDocument) throws UserVisibleException {
		NodeList featuredList = XMLToDocumentHelper.xpath(xmlDocument, "/marketplaceConfig/banners/banner");
		int numFeatured = featuredList.getLength();
		List<BannerModel> featured = new ArrayList<BannerModel>(numFeatured);
		for(int i = 0; i < numFeatured; i++) {
			Node node = featuredList.item(i);
			BannerModel model = new BannerModel();
			model.load(node);
			featured.add(model);
		}
		
		lg.debug("Found banners: "+ObjectLibrary.formatList(featured, ", "));
		
		return featured;
	}
	
	static Element addTextNode(Document dom, String elemName, String text) {
    	Element elem = dom.createElement(elemName);
	    elem.appendChild( dom.createTextNode(text) );
	    return elem;
	}
	
	/**
	 * Builds a productRef element with a numeric id attribute, e.g. 42 gives productRef id="42";
	 * the element is returned without a parent.
	 */
	static Element addProductRef(Document dom, int id) {
    	Element elem = dom.createElement("productRef");
	    elem.setAttribute( "id", Integer.toString(id) );
	    return elem;
	}
	

	HeroItemModel getHeroItem() {
		return _heroItem;
	}
	
	List<Integer> getFeatured() {
		return _featured;
	}
	
	List<CategoryTree> getCategories() {
		return _categories;
	}
	
	/**
	 * Returns the HashMap's live key view, so it reflects later tag changes and its order is
	 * unspecified.
	 */
	Set<String> peekTags() {
		return _tags.keySet();
	}
	
	/**
	 * Scans every tag's set for the id and returns the names of the tags containing it, in map
	 * order; an unknown id gives an empty list.
	 */
	List<String> peekTags(String id) {
		List<String> tags = new LinkedList<String>();
		for(String tag : _tags.keySet()) {
			Set<String> products = _tags.get(tag);
			if(null!=products) {
				for(String product : products) {
					if( id.equals(product) ) {
						tags.add(tag);
						break;
					}
				}
			}
		}
		return tags;
	}
	
	/**
	 * Creates missing tag sets on demand and returns true if at least one new tag-product pair was
	 * added. Example: with "12" already under "rpg", the tags [rpg, maps] return true because of
	 * maps, while [rpg] alone returns false.
	 */
	boolean pokeTags(String productId,List<String> tags) {
		boolean poked = false;
		for(String tag : tags) {
			Set<String> products = _tags.get(tag);
			if(null == products) {
				products = new HashSet<String>();
				_tags.put(tag, products);
			}
			poked |= products.add(productId);
		}
		return poked;
	}
	
	void removeTag(String productId,String tag) {
		Set<String> products = _tags.get(tag);
		if(null != products) {
			products.remove(productId);
			// Removing an emptied tag keeps tags without products out of peekTags and out of the
			// written tags file.
			if( products.isEmpty() ) _tags.remove(tag);
		}
	}
	
	/**
	 * Writes tag elements, each with product children carrying an id attribute, which is the
	 * layout loadTags reads back. Tag and product order follows the hash map and sets, so it can
	 * differ between runs.
	 */
	void generateTagsFile(File target) throws UserVisibleException {
		Document dom = MarketplaceConfigFileGenerator.generateDocument();
	    
	    Element rootEle = dom.createElement("tags");
	    
	    for(Map.Entry<String, Set<String>> entry : _tags.entrySet()) {
	    	String tag = entry.getKey();
		    Element elem = dom.createElement("tag");
		    elem.setAttribute("name", tag);
		    List<String> products = new ArrayList<String>( entry.getValue() );
		    for(String product : products) {
		    	Element productElem = dom.createElement("product");
		    	productElem.setAttribute("id", product);
		    	elem.appendChild(productElem);
		    }
		    rootEle.appendChild(elem);
	    }
	    
	    dom.appendChild(rootEle);
	    
	    MarketplaceConfigFileGenerator.writeDocument(dom, target);
	}
	
	Map<String, CategoryHeaderModel> getCategoryHeaders() {
		return _categoryHeaders;
	}
	
	List<BannerModel> getBanners() {
		return _banners;
	}
	
	/**
	 * Takes the last max ids in load order and returns them as integers, largest first. Example:
	 * 20 products and max 15 give indices 5 to 19; with 3 products, start clamps to 0 and all
	 * three are returned. Each id must parse as an integer or a NumberFormatException is thrown.
	 */
	List<Integer> getRecent(final int max) {
		List<Integer> recent = new ArrayList<Integer>(max);
		List<String> ids = new ArrayList<String>( _products.keySet() );
		
		int num = ids.size();
		int start = num - max;
		if(start < 0) start = 0;
		
		for(int i = start; i < num; i++) {
			recent.add( Integer.valueOf(ids.get(i)) );
		}
		
		// Sorting and then reversing gives descending numeric order, whatever the load order of
		// the chosen ids.
		Collections.sort(recent);
		Collections.reverse(recent);
		
		return recent;
	}
	
	Map<String,MarketplaceProductModel> getProducts(){
		return _products;
	}
	
	
	
	/**
	 * Loads products, then config, then category headers, in the required order, and writes the
	 * resulting config to testConfig.xml.
	 */
	public static void main(String[] args) {
		D20.initLog4J();
		try {
			MarketplaceModel model = new MarketplaceModel();
			
			model.loadProducts( new File("C:/dev/classic-marketplace/Data/MarketplaceDataProduction.xml") );
			
			model.loadConfig( new File("C:/dev/classic-marketplace/Data/MarketplaceConfig.xml") );
			
			model.loadCategoryHeaders( new File("C:/dev/classic-marketplace/Data/MarketplaceCategoryHeaders.xml") );
			
			
			MarketplaceConfigFileGenerator.generateConfigFile( new File("testConfig.xml"), model );
		} catch(UserVisibleException uve) {
			lg.fatal(uve);
		}
	}
}
