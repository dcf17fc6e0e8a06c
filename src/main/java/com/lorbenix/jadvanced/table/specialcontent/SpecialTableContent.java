package com.lorbenix.jadvanced.table.specialcontent;

import javax.swing.JTable;

/**
 * A table cell value that states its own text for the cell it sits in.
 */
public interface SpecialTableContent {

	String asString(JTable table, int row, int col);
}
