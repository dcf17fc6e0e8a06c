/*
 * Supplies the Feature specifics to the shared export. Ids come from the blueprint's behavior list
 * and references from the DM's stored feature behaviors. Each entry is written unballed as plain
 * XML into feature/, named by a three-digit index, its name and d20_feature.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.StoredFeatureBehaviorReference;

import java.util.List;

/**
 * Exports the Product's Features into the archive folder "feature".
 */
final class ExportStoredFeatureBehaviorLogic extends ExportStoredRefLogic<FeatureBehavior, StoredFeatureBehaviorReference> {
	@Override
	protected String peekType() {
		return "Feature";
	}

	@Override
	protected String peekCategory() {
		return "feature";
	}

	@Override
	protected String peekExtension() {
		return "d20_feature";
	}

	@Override
	protected List<Short> peekIDs(ProductBlueprintModel blueprint) {
		return blueprint.getBehaviors();
	}

	@Override
	protected List<StoredFeatureBehaviorReference> allReferences(DM dm) throws UserVisibleException {
		// An encrypted reference among the chosen ones makes the whole export fail with a
		// UserVisibleException; it is not skipped.
		return dm.accessStoredFeatureBehavior();
	}

	@Override
	protected String deriveName(FeatureBehavior item) {
		return item.getName();
	}
}
