/*
 * Replaces the default table cell colours with alternating row shades, or with the table's
 * selection colours when the row is selected.
 */
package com.calsatro.d20.common.lf;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a cell as a check box; the subclass says from the value whether it is ticked.
 */
public abstract class D20LFCheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {
	protected D20LFCheckBoxCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(false);
	}

	protected abstract boolean isSelected(Object value);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setSelected(isSelected(value));
		setOpaque(true);
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return this;
	}
}
