/*
 * Row that sits at a nesting tier and can name its parent row.
 */
package com.calsatro.lf.table;

public interface TieredTableRow {

	int accessTier();

	TieredTableRow accessParent();

}
