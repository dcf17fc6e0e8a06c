/*
 * Gives access to the rows remaining after a model's filter.
 */
package com.calsatro.lf.table;

import java.util.List;

public interface TableModelBackedByFilteredList<T> {
	List<T> accessFilteredList();
}
