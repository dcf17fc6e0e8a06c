package com.calsatro.d20.common.live.market;

import javax.swing.Action;

/**
 * Builds the action run when the user picks a product's summary in the catalog.
 */
interface SelectProductActionProvider {
	Action buildSelectProductAction(ProductSummaryArea productArea, Ownership owner);
}
