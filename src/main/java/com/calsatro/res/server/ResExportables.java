package com.calsatro.res.server;

import java.util.LinkedHashMap;

/**
 * The entities to export, by category name.
 */
public class ResExportables extends LinkedHashMap<String, CategoryExportEntities> {
	private static final long serialVersionUID = 1L;
}
