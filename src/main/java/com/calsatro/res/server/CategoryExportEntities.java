/*
 * Collects one category's IDs for export, keeping the order in which they were added and dropping
 * duplicates.
 */
package com.calsatro.res.server;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The IDs of one category's entities chosen for export.
 */
public class CategoryExportEntities {
	private final String _category;
	private final LinkedHashSet<Short> _ids = new LinkedHashSet<Short>();

	public CategoryExportEntities(String category) {
		_category = category;
	}

	public String getCategory() {
		return _category;
	}

	public void addID(short id) {
		_ids.add(id);
	}

	/**
	 * The live set, not a copy, so changes to it change this object.
	 */
	public Set<Short> getIDs() {
		return _ids;
	}
}
