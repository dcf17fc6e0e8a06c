/*
 * Binds the shared library asset view to the stored Feature behaviors. Unencrypted references
 * become rows showing name and the module from getSource. The rows kept are saved to the
 * blueprint's behavior list as short ids.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.StoredFeatureBehaviorReference;

import java.util.List;

/**
 * The Feature entries of the GM's library a Product contains.
 */
final class FeatureBehaviorLibraryProductAssetVC extends LibraryObjectProductAssetVC<FeatureBehavior, StoredFeatureBehaviorReference> {
	@Override
	protected String moduleOf(FeatureBehavior object) {
		// An exception while loading the object is caught by the base class, which then shows "?".
		return object.getSource();
	}

	@Override
	protected String peekType() {
		return "Feature";
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint, List<Short> ids) {
		blueprint.setBehaviors(ids);
	}

	@Override
	protected List<StoredFeatureBehaviorReference> allItems(DM dm) throws UserVisibleException {
		return dm.accessStoredFeatureBehavior();
	}

	@Override
	protected List<StoredFeatureBehaviorReference> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		// Keeps the blueprint's id order and logs and drops ids no longer in the library.
		return readReferences(dm.accessStoredFeatureBehavior(), blueprint.getBehaviors());
	}
}
