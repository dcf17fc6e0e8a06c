/*
 * Supplies the Class specifics to the shared export. Ids come from the blueprint's class template
 * list and references from the DM's stored class templates. Because isBalled is not overridden,
 * each entry is written as plain XML into the folder creatureclasstemplate.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.creatureclasstemplate.StoredCreatureClassTemplateReference;

import java.util.List;

/**
 * Exports the Product's Classs into the archive folder "creatureclasstemplate".
 */
final class ExportStoredCreatureClassTemplateLogic extends ExportStoredRefLogic<CreatureClassTemplate, StoredCreatureClassTemplateReference> {
	@Override
	protected String peekType() {
		return "Class";
	}

	@Override
	protected String peekCategory() {
		return "creatureclasstemplate";
	}

	@Override
	protected String peekExtension() {
		// With the base naming of a three-digit index, then the name, then this extension, the
		// first class "Fighter" becomes 000Fighter.d20_cts.
		return "d20_cts";
	}

	@Override
	protected List<Short> peekIDs(ProductBlueprintModel blueprint) {
		return blueprint.getCreatureClassTemplates();
	}

	@Override
	protected List<StoredCreatureClassTemplateReference> allReferences(DM dm) throws UserVisibleException {
		return dm.accessStoredCreatureClassTemplates();
	}

	@Override
	protected String deriveName(CreatureClassTemplate item) {
		return item.getName();
	}
}
