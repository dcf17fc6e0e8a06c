/*
 * Holds, for one category, the renumbering from entity IDs in an import source to their IDs on
 * this server. The table is a private copy of any supplied map. It grows through addMapping and
 * addMappings, and callers read it through a read-only view or a lookup of a single old ID.
 */
package com.calsatro.res.server;

import com.calsatro.res.UnknownEntityException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CategoryImportEntities {
	private final String _category;
	private final HashMap<Short, Short> _idMapping;

	public CategoryImportEntities(String category) {
		this(category, Collections.EMPTY_MAP);
	}

	public CategoryImportEntities(String category, Map<Short, Short> IDMapping) {
		_category = category;

		_idMapping = new HashMap<Short, Short>(IDMapping);
	}

	public void addMapping(short oldID, short newID) {
		_idMapping.put(oldID, newID);
	}

	public void addMappings(Map IDMapping) {
		_idMapping.putAll(IDMapping);
	}

	public Map<Short, Short> getMapping() {
		return Collections.unmodifiableMap(_idMapping);
	}

	/**
	 * @param oldID The previous ID
	 * @return The current ID for the entity
	 * @throws UnknownEntityException If the old ID has no mapping
	 */
	public short getNewIDFromOldID(short oldID) throws UnknownEntityException {
		Short newID = _idMapping.get(new Short(oldID));
		// An absent key and a key mapped to null through addMappings both reach this branch and
		// throw, naming the ID and the category.
		if (newID == null){
			throw new UnknownEntityException("No mapping was found for oldID: " + oldID + " in category: " + _category);
		}

		return newID.shortValue();
	}
}
