/*
 * Binds the library tab to stored Library Script entries: accessStoredScript supplies both the
 * full list and the list handed to readReferences with the blueprint's script ids, edits go back
 * through setScripts, and each script is grouped by its source.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.script.StoredScriptReference;

import java.util.List;

/**
 * The Library Script entries of the GM's library a Product contains.
 */
final class ScriptLibraryProductAsset extends LibraryObjectProductAssetVC<Script, StoredScriptReference> {
	@Override
	protected String moduleOf(Script object) {
		// The module a script is grouped under is its source string, where a pool uses its type.
		return object.getSource();
	}

	@Override
	protected String peekType() {
		return "Library Script";
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint, List<Short> ids) {
		blueprint.setScripts(ids);
	}

	@Override
	protected List<StoredScriptReference> allItems(DM dm) throws UserVisibleException {
		return dm.accessStoredScript();
	}

	@Override
	protected List<StoredScriptReference> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
		return readReferences(dm.accessStoredScript(), blueprint.getScripts());
	}
}
