/*
 * Creates empty DOM documents, fills a marketplaceConfig document from a MarketplaceModel, and
 * serialises any DOM document to a file as indented UTF-8 XML. generateDocument and writeDocument
 * are also used by the category and tags writers, so all generated files share the same output
 * settings.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.D20;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class MarketplaceConfigFileGenerator {
	/**
	 * Upper bound on the product ids written under recentAdditions; it is passed to
	 * MarketplaceModel.getRecent.
	 */
	private static final int NUMBER_OF_RECENT = 15;
	private static final Logger lg = Logger.getLogger(MarketplaceConfigFileGenerator.class);

	/**
	 * Returns a new empty document from the default JAXP builder; a configuration failure surfaces
	 * as a UserVisibleException.
	 */
	static Document generateDocument() throws UserVisibleException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    try {
			DocumentBuilder db = dbf.newDocumentBuilder();
		    Document dom = db.newDocument();
		    return dom;
	    } catch (ParserConfigurationException pce) {
	    	throw new UserVisibleException("Unable to instantiate DocumentBuilder",pce);
	    } 
	}
	
	/**
	 * Children are written in the order heroItem, featured, recentAdditions, banners. The root is
	 * attached to the document only after all of them are built, which DOM allows because every
	 * element belongs to this document from creation.
	 */
	static void generateConfigFile(File target,MarketplaceModel model) throws UserVisibleException {
		Document dom = generateDocument();
	    
	    Element rootEle = dom.createElement("marketplaceConfig");
	    
	    Element heroItem = model.getHeroItem().save(dom);
	    rootEle.appendChild(heroItem);
	    
	    Element elem = dom.createElement("featured");
	    for(Integer featured : model.getFeatured()) {
	    	elem.appendChild( MarketplaceModel.addProductRef(dom,featured) );
	    }
	    rootEle.appendChild(elem);
	    
	    elem = dom.createElement("recentAdditions");
	    // getRecent returns ids largest first, so recentAdditions is written in descending numeric
	    // order.
	    for(Integer featured : model.getRecent(NUMBER_OF_RECENT)) {
	    	elem.appendChild( MarketplaceModel.addProductRef(dom,featured) );
	    }
	    rootEle.appendChild(elem);
	    
	    elem = dom.createElement("banners");
	    for(BannerModel banner : model.getBanners()) {
	    	elem.appendChild( banner.save(dom) );
	    }
	    rootEle.appendChild(elem);
	    
	    dom.appendChild(rootEle);
	    
	    writeDocument(dom,target);
	}
	
	/**
	 * Overwrites target if it already exists. Any transformer or I/O error is wrapped together
	 * with the absolute path of the target.
	 */
	static void writeDocument(Document dom, File target) throws UserVisibleException {
		try {
	    
	        Transformer tr = TransformerFactory.newInstance().newTransformer();
	        tr.setOutputProperty(OutputKeys.INDENT, "yes");
	        tr.setOutputProperty(OutputKeys.METHOD, "xml");
	        tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        // Sets the indent width to four spaces through the Xalan-specific property; INDENT
	        // alone does not fix the width.
	        tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
	    
	        // send DOM to file
	        try (FileOutputStream out = new FileOutputStream(target)) {
	            tr.transform(new DOMSource(dom),new StreamResult(out));
	        }
	    
        } catch(Exception e) {
        	throw new UserVisibleException("Failed to create: "+target.getAbsolutePath(),e);
        }
	}
	
	public static void main(String[] args) {
		D20.initLog4J();
		try {
			// Writes a config from a freshly built model with nothing loaded, so the lists are
			// empty and the hero item is the default one.
			generateConfigFile( new File("MarketplaceConfig.xml"), new MarketplaceModel() );
		} catch(UserVisibleException uve) {
			lg.fatal(uve);
		}
	}
}
