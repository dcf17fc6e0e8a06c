package com.calsatro.res.server;

import java.util.LinkedHashMap;

/**
 * The result of an import: for each category, how the imported entities' old IDs map to the IDs
 * they got here. Stored references are rewired through it.
 */
public class ResWiring extends LinkedHashMap<String, CategoryImportEntities> {
	private static final long serialVersionUID = 1L;
}
