package com.calsatro.d20.dm.product;

import com.calsatro.storedobject.StoredObjectRef;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;

/**
 * Assets from one of the GM's rules libraries: rows show the entry's name and module, or "?" when
 * the entry can't be read.
 */
abstract class LibraryObjectProductAssetVC<T extends LibraryObject, R extends StoredObjectRef<T>> extends LibraryProductAssetVC<T, R> {
	protected abstract String moduleOf(T object);

	@Override
	protected final String resolveName(R row) {
		try {
			return row.accessObject().getName();
		} catch (Exception e) {
			return "?";
		}
	}

	@Override
	protected final String resolveModule(R row) {
		try {
			return moduleOf(row.accessObject());
		} catch (Exception e) {
			return "?";
		}
	}
}
