/*
 * Declares the client's calls to the marketplace server, from the user's DLC key and product
 * listings to buying and downloading by product ID. Every method may throw TransportException; the
 * purchase and download calls also declare subclasses so callers can tell refusals apart. Download
 * work spans prepareProductForDownload, validatePartialSegment and notifyOnDownloadComplete, the
 * last reporting a DLCDownloadResult ordinal.
 */
package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.exceptions.FileSpecifierException;
import com.calsatro.d20server.communications.exceptions.InsufficientGoldException;
import com.calsatro.d20server.communications.exceptions.PurchaseException;
import com.calsatro.d20server.communications.exceptions.UnknownProductException;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.util.List;
import java.util.Map;

/**
 * The marketplace: published products, the user's purchases and their download.
 */
public interface CatalogServices {
	/**
	 * How a download ended, sent to the server as its ordinal.
	 */
	enum DLCDownloadResult {
		/**
		 * Ordinals are the wire values, SUCCESS 0 and FAILURE 1, so reordering or inserting
		 * constants changes what the server receives.
		 */
		SUCCESS, FAILURE
	}

	String getUsersDLCKey() throws TransportException;

	Map<Integer, ProductMetaData> getAllPublishedProducts() throws TransportException;

	List<Integer> getOwnedProductIDs() throws TransportException;

	/**
	 * Only this call declares InsufficientGoldException and UnknownProductException; the download
	 * calls declare FileSpecifierException instead.
	 */
	void purchaseProduct(int id) throws InsufficientGoldException, PurchaseException, UnknownProductException, TransportException;

	DLCDownloadData prepareProductForDownload(int id) throws PurchaseException, FileSpecifierException, TransportException;

	boolean validatePartialSegment(int productID, int segmentID, long partialLength, String partialSegmentMD5) throws PurchaseException, FileSpecifierException, TransportException;

	/**
	 * resultEnumOrdinal is the ordinal of the client's download result.
	 */
	void notifyOnDownloadComplete(int productID, int resultEnumOrdinal, String msg) throws PurchaseException, FileSpecifierException, TransportException;
}
