/*
 * Sorts products by name ignoring case, then by ascending id.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20server.communications.messages.ProductMetaData;

import java.util.Comparator;

/**
 * Orders products by name ignoring case, then by id.
 */
final class ProductComparator implements Comparator<ProductMetaData> {
	@Override
	public int compare(ProductMetaData o1, ProductMetaData o2) {
		int byName = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
		// For example, "apple" with id 7 and "Apple" with id 3 tie on name, so id 3 comes first.
		return 0 != byName ? byName : Integer.compare(o1.getId(), o2.getId());
	}
}
