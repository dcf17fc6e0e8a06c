/*
 * Binds the shared library asset view to the stored Class templates. The DM's unencrypted class
 * references become rows showing each entry's name and the module from getSource. The rows the
 * user keeps are saved to the blueprint as a list of short ids.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.creatureclasstemplate.StoredCreatureClassTemplateReference;

import java.util.List;

/**
 * The Class entries of the GM's library a Product contains.
 */
final class CreatureClassTemplateLibraryProductAssetVC extends LibraryObjectProductAssetVC<CreatureClassTemplate, StoredCreatureClassTemplateReference> {
	@Override
	protected String moduleOf(CreatureClassTemplate object) {
		// If loading the object throws, the base class catches it and shows "?" instead, so one
		// unreadable entry does not break the table.
		return object.getSource();
	}

	@Override
	protected String peekType() {
		return "Class";
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint, List<Short> ids) {
		blueprint.setCreatureClassTemplates(ids);
	}

	@Override
	protected List<StoredCreatureClassTemplateReference> allItems(DM dm) throws UserVisibleException {
		return dm.accessStoredCreatureClassTemplates();
	}

	@Override
	protected List<StoredCreatureClassTemplateReference> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		// readReferences keeps the blueprint's id order and logs and drops ids that are no longer
		// in the library.
		return readReferences(dm.accessStoredCreatureClassTemplates(), blueprint.getCreatureClassTemplates());
	}
}
