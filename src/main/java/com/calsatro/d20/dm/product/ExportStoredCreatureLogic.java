/*
 * Exports the blueprint's creatures, each packed into its own ball. defineExportables collects the
 * portrait and item images that the base writes into the ball beside the creature's XML under
 * creature/.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.ExportSelectedTask;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.res.server.CategoryExportEntities;
import com.calsatro.res.server.ResExportables;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.Collections;
import java.util.List;

/**
 * Exports the Product's Creatures into the archive folder "creature".
 */
final class ExportStoredCreatureLogic extends ExportStoredRefLogic<CreatureTemplate, StoredCreatureTemplateReference> {
	@Override
	protected String peekType() {
		return "Creature";
	}

	@Override
	protected String peekCategory() {
		return "creature";
	}

	@Override
	protected String peekExtension() {
		return "d20_ctr";
	}

	@Override
	protected List<Short> peekIDs(ProductBlueprintModel blueprint) {
		return blueprint.getCreatures();
	}

	@Override
	protected List<StoredCreatureTemplateReference> allReferences(DM dm) throws UserVisibleException {
		return dm.accessStoredCreatures();
	}

	@Override
	protected String deriveName(CreatureTemplate item) {
		return item.getName();
	}

	@Override
	protected boolean isBalled() {
		// True makes the base build a temporary folder holding these images and the entry, pack it
		// into the target file, and then delete the folder.
		return true;
	}

	/**
	 * The creature's own portrait and the images of its items.
	 */
	@Override
	protected ResExportables defineExportables(CreatureTemplate template) {
		ResExportables exportables = new ResExportables();
		CategoryExportEntities portraits = new CategoryExportEntities("CTR");
		// Example: an image id of 5 is left out, while 200 or a negative id is added to the CTR
		// set.
		if (template.getImageID() < 0 || template.getImageID() >= 128) // 0..127: the built-in tokens
			portraits.addID(template.getImageID());
		// The CTR set is stored even when it is empty.
		exportables.put(portraits.getCategory(), portraits);
		// Adds the images of the creature's items into the same exportables object.
		ExportSelectedTask.populateCreatureItems(Collections.singletonList(template), exportables);
		return exportables;
	}
}
