/*
 * Binds the shared library asset view to the stored Feature triggers. Unencrypted references
 * become rows showing name and the module from getSource. The rows kept are saved to the
 * blueprint's trigger list as short ids.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.StoredFeatureTriggerReference;

import java.util.List;

/**
 * The Trigger entries of the GM's library a Product contains.
 */
final class FeatureTriggerLibraryProductAssetVC extends LibraryObjectProductAssetVC<FeatureTrigger, StoredFeatureTriggerReference> {
	@Override
	protected String moduleOf(FeatureTrigger object) {
		// An exception while loading the object is caught by the base class, which then shows "?".
		return object.getSource();
	}

	@Override
	protected String peekType() {
		return "Trigger";
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint, List<Short> ids) {
		blueprint.setTriggers(ids);
	}

	@Override
	protected List<StoredFeatureTriggerReference> allItems(DM dm) throws UserVisibleException {
		return dm.accessStoredFeatureTrigger();
	}

	@Override
	protected List<StoredFeatureTriggerReference> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		// Keeps the blueprint's id order and logs and drops ids no longer in the library.
		return readReferences(dm.accessStoredFeatureTrigger(), blueprint.getTriggers());
	}
}
