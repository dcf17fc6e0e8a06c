package com.calsatro.d20.common.lf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell in the program's row colours: alternate rows lightly shaded, selected rows in the
 * table's selection colours.
 */
public class D20LFTableCellRenderer extends DefaultTableCellRenderer {
	private static final Color ODD_ROW = new Color(0xF2, 0xEE, 0xE4);

	public D20LFTableCellRenderer() {
		super();
	}

	protected void applyBackground(JTable table, boolean isSelected, int row) {
		setOpaque(true);
		if (isSelected) {
			setBackground(table.getSelectionBackground());
			setForeground(table.getSelectionForeground());
		} else {
			// Row indices start at 0, so rows 1, 3 and 5 get the shade and the even rows get the
			// table's plain background.
			setBackground(row % 2 == 1 ? ODD_ROW : table.getBackground());
			setForeground(table.getForeground());
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The superclass runs first because it sets its own colours, and applyBackground then
		// overrides them.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		applyBackground(table, isSelected, row);
		return this;
	}
}
