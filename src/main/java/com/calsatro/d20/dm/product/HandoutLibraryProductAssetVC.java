/*
 * Binds the shared library asset view to the stored handouts. Unencrypted references become rows
 * showing name and module, and the rows kept are saved to the blueprint's handout list as short
 * ids.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

/**
 * The Handout entries of the GM's library a Product contains.
 */
final class HandoutLibraryProductAssetVC extends LibraryProductAssetVC<HandoutTemplate, StoredHandoutReference> {
	@Override
	protected String resolveName(StoredHandoutReference row) {
		// Name and module come straight from the reference, not from the loaded object, so there
		// is no "?" fallback here.
		return row.getName();
	}

	@Override
	protected String resolveModule(StoredHandoutReference row) {
		return row.getModule();
	}

	@Override
	protected String peekType() {
		return "Handout";
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint, List<Short> ids) {
		blueprint.setHandouts(ids);
	}

	@Override
	protected List<StoredHandoutReference> allItems(DM dm) throws UserVisibleException {
		return dm.accessStoredHandouts();
	}

	@Override
	protected List<StoredHandoutReference> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		// Keeps the blueprint's id order and logs and drops ids no longer in the library.
		return readReferences(dm.accessStoredHandouts(), blueprint.getHandouts());
	}
}
