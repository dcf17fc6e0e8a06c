/*
 * Supplies the Handout specifics to the shared export. Ids come from the blueprint's handout list
 * and references from the DM's stored handouts, and each handout is packed into its own ball
 * rather than written as plain XML.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

/**
 * Exports the Product's Handouts into the archive folder "handout".
 */
final class ExportStoredHandoutLogic extends ExportStoredRefLogic<HandoutTemplate, StoredHandoutReference> {
	@Override
	protected String peekType() {
		return "Handout";
	}

	@Override
	protected String peekCategory() {
		return "handout";
	}

	@Override
	protected String peekExtension() {
		return "d20_handout";
	}

	@Override
	protected List<Short> peekIDs(ProductBlueprintModel blueprint) {
		return blueprint.getHandouts();
	}

	@Override
	protected List<StoredHandoutReference> allReferences(DM dm) throws UserVisibleException {
		return dm.accessStoredHandouts();
	}

	@Override
	protected String deriveName(HandoutTemplate item) {
		return item.getName();
	}

	@Override
	protected boolean isBalled() {
		// defineExportables is not overridden and returns null, so each ball holds only the
		// handout's XML under handout/.
		return true;
	}
}
