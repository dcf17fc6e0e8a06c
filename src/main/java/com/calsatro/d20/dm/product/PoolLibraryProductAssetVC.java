/*
 * Binds the library tab to stored Pool entries: the full list and the blueprint's selection both
 * come from accessStoredPool, the blueprint keeps the selection as short ids in its pools list,
 * and each pool is grouped by its type.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.StoredPoolReference;

import java.util.List;

/**
 * The Pool entries of the GM's library a Product contains.
 */
final class PoolLibraryProductAssetVC extends LibraryObjectProductAssetVC<Pool, StoredPoolReference> {
	@Override
	protected String moduleOf(Pool object) {
		return object.getType();
	}

	@Override
	protected String peekType() {
		return "Pool";
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint, List<Short> ids) {
		blueprint.setPools(ids);
	}

	@Override
	protected List<StoredPoolReference> allItems(DM dm) throws UserVisibleException {
		return dm.accessStoredPool();
	}

	@Override
	protected List<StoredPoolReference> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		// readReferences, inherited, is handed the freshly read stored list together with the
		// blueprint's pool ids.
		return readReferences(dm.accessStoredPool(), blueprint.getPools());
	}
}
