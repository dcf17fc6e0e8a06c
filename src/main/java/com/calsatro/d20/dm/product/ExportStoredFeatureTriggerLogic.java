/*
 * Supplies the Trigger specifics to the shared export. Ids come from the blueprint's trigger list
 * and references from the DM's stored feature triggers. Each entry is written unballed as plain
 * XML into trigger/, named by a three-digit index, its name and d20_trigger.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.StoredFeatureTriggerReference;

import java.util.List;

/**
 * Exports the Product's Triggers into the archive folder "trigger".
 */
final class ExportStoredFeatureTriggerLogic extends ExportStoredRefLogic<FeatureTrigger, StoredFeatureTriggerReference> {
	@Override
	protected String peekType() {
		return "Trigger";
	}

	@Override
	protected String peekCategory() {
		return "trigger";
	}

	@Override
	protected String peekExtension() {
		return "d20_trigger";
	}

	@Override
	protected List<Short> peekIDs(ProductBlueprintModel blueprint) {
		return blueprint.getTriggers();
	}

	@Override
	protected List<StoredFeatureTriggerReference> allReferences(DM dm) throws UserVisibleException {
		// Only references whose ids the blueprint lists are exported, in the blueprint's order;
		// missing ids are logged and skipped.
		return dm.accessStoredFeatureTrigger();
	}

	@Override
	protected String deriveName(FeatureTrigger item) {
		return item.getName();
	}
}
