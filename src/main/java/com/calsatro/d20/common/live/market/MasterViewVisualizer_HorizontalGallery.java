/*
 * Lays out the catalog's summaries in one horizontal row inside a scroll pane that only scrolls
 * sideways. compact returns true, so the summaries are built in their small form.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.LAF;

import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * The catalog as one row of compact summaries that scrolls sideways.
 */
final class MasterViewVisualizer_HorizontalGallery implements MasterViewVisualizer {

	@Override
	public JComponent buildVisualizer(List<ProductSummaryArea> catalog) {
		Box row = Box.createHorizontalBox();
		boolean first = true;
		for (ProductSummaryArea area : catalog) {
			// The 4-pixel gap goes only between summaries, never before the first one.
			if (!first)
				row.add(Box.createHorizontalStrut(4));
			row.add(area);
			first = false;
		}
		JScrollPane sPane = LAF.Area.sPane(row, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sPane.getHorizontalScrollBar().setUnitIncrement(32);
		// Both the pane and its viewport are transparent, so the parent's background shows behind
		// the row.
		sPane.setOpaque(false);
		sPane.getViewport().setOpaque(false);
		return sPane;
	}

	@Override
	public boolean compact() {
		return true;
	}
}
