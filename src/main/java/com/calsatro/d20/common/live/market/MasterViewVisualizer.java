package com.calsatro.d20.common.live.market;

import java.util.List;

import javax.swing.JComponent;

/**
 * Lays out the catalog's product summaries.
 */
interface MasterViewVisualizer {
	JComponent buildVisualizer(List<ProductSummaryArea> catalog);

	/**
	 * Whether the summaries should be built in their compact form.
	 */
	boolean compact();
}
