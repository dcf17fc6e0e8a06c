/*
 * Contract for table models whose rows are objects held in a list.
 */
package com.calsatro.lf.table;

import java.util.List;

public interface TableModelBackedByList<T> {

	List<T> accessList();

	void assignList(List<T> listData);

	Object resolveValue(T rowObject, int columnIndex);

}
