/*
 * Holds a snapshot of the product IDs the user owns and the server's full published catalog, both
 * read from the live catalog service. populate fetches the two collections and wraps them in a
 * report. The package-private no-argument constructor starts an empty report that merge can fold
 * other reports into. The getters return the stored collections themselves, not copies.
 */
package com.calsatro.d20.dm.dlc;

import com.evrenix.common.ObjectCommon;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.messages.ProductMetaData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class MarketplaceProductsReport
{
	private final static Logger lg = Logger.getLogger(MarketplaceProductsReport.class);

	private final Set<Integer> _ownedProductIDs;
	private final Map<Integer, ProductMetaData> _allPublishedProducts;

	private MarketplaceProductsReport(
			Set<Integer> ownedProductIDs,
			Map<Integer, ProductMetaData> allPublishedProducts)
	{
		_ownedProductIDs = ownedProductIDs;
		_allPublishedProducts = allPublishedProducts;
	}

	MarketplaceProductsReport()
	{
		// Starts with empty mutable collections so that merge has something it can add into.
		this(new HashSet<Integer>(), new HashMap<Integer, ProductMetaData>());
	}

	/**
	 * Owned IDs are combined as a set union. On a duplicate product ID, the putAll call replaces
	 * this report's metadata with the other report's.
	 */
	void merge(MarketplaceProductsReport other)
	{
		_ownedProductIDs.addAll(other._ownedProductIDs);
		_allPublishedProducts.putAll(other._allPublishedProducts);
	}

	public static MarketplaceProductsReport populate(GMLive live) throws LiveConnectionException
	{
		CatalogServices svcCatalog = live.peekCatalog();

		// Get a list of all products this user owns.
		Set<Integer> ownedProductIDs = new HashSet<>(svcCatalog.getOwnedProductIDs());
		// The guard skips formatting the whole collection into a string when debug logging is off.
		if (lg.isDebugEnabled())
			lg.debug("Owns the following products: " + ObjectCommon.formatCollection(ownedProductIDs));
		// The owned IDs are copied into a new HashSet, but this map is stored exactly as the
		// service returned it.
		Map<Integer, ProductMetaData> allPublishedProducts =
				svcCatalog.getAllPublishedProducts();
		return new MarketplaceProductsReport(ownedProductIDs, allPublishedProducts);
	}

	/**
	 * The IDs of the products that are owned by this user.
	 */
	public Set<Integer> getOwnedProductIDs() { return _ownedProductIDs; }

	/**
	 * All of the products that are currently published in the Server, including ones this user doesn't own.
	 */
	public Map<Integer, ProductMetaData> getAllPublishedProducts() { return _allPublishedProducts; }
}
