/*
 * Parses one product line of a text report into an immutable record of id, product name and
 * purchase text. Each field is found by its label: the id runs from "ID: " to the first ']', the
 * name up to "] Company:", and the purchase text is everything after "purchasedAt: ".
 */
package com.calsatro.d20.common.live.content.license;

import org.apache.log4j.Logger;

public final class ProductRecord {
	private static final Logger lg = Logger.getLogger(ProductRecord.class);

	private static final String ID = "ID: ", NAME = "productName: ", PURCH = "purchasedAt: ";
	protected final long _id;
	protected final String _productName, _purchasedAt;

	private ProductRecord(long id, String productName, String purchasedAt) {
		_id = id;
		_productName = productName;
		_purchasedAt = purchasedAt;
	}

	static ProductRecord extractRecord(String input) {
		lg.trace("Product line: " + input);
		int i, j;

		i = input.indexOf(ID);
		j = input.indexOf(']');
		long id = Long.parseLong(input.substring(i + ID.length(), j).trim());

		i = input.indexOf(NAME) + NAME.length();
		// A line without "] Company:" makes j -1, so the substring call throws and the caller logs
		// and skips the line.
		j = input.indexOf("] Company:");
		String productName = input.substring(i, j);

		i = input.indexOf(PURCH) + PURCH.length();
		String purchasedAt = input.substring(i);

		return new ProductRecord(id, productName, purchasedAt);
	}
}
