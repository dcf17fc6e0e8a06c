package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;

import java.awt.BorderLayout;

/**
 * One Product a user owns, with the time it was acquired.
 */
final class ProductRecordDetailArea extends AbstractDetailArea {
	private static final long serialVersionUID = 1L;

	ProductRecordDetailArea(ProductRecord product) {
		add(LAF.Label.left(product._productName), BorderLayout.WEST);
		add(LAF.Label.common(product._purchasedAt), BorderLayout.EAST);
		setToolTipText("productID[" + product._id + ']');
	}
}
