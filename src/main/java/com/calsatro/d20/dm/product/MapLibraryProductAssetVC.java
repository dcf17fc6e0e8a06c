/*
 * Binds the shared library asset view to the stored maps. Unencrypted references become rows
 * showing the map name and module read from the reference. The rows kept are saved to the
 * blueprint's map list as short ids.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

/**
 * The Map entries of the GM's library a Product contains.
 */
final class MapLibraryProductAssetVC extends LibraryProductAssetVC<DMMapModel, StoredMapReference> {
	@Override
	protected String resolveName(StoredMapReference row) {
		// Read from the reference itself, so the map need not be loaded to fill the table.
		return row.getMapName();
	}

	@Override
	protected String resolveModule(StoredMapReference row) {
		return row.getMapModuleName();
	}

	@Override
	protected String peekType() {
		return "Map";
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint, List<Short> ids) {
		blueprint.setMaps(ids);
	}

	@Override
	protected List<StoredMapReference> allItems(DM dm) throws UserVisibleException {
		return dm.accessStoredMaps();
	}

	@Override
	protected List<StoredMapReference> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		// Keeps the blueprint's id order and logs and drops ids no longer in the library.
		return readReferences(dm.accessStoredMaps(), blueprint.getMaps());
	}
}
