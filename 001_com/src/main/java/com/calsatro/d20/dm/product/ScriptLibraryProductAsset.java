package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.script.StoredScriptReference;

import java.util.List;

/**
 * The Library Script entries of the GM's library a Product contains.
 */
final class ScriptLibraryProductAsset extends LibraryProductAssetVC<Script, StoredScriptReference> {
	@Override
	protected String resolveName(StoredScriptReference row) {
		try {
			return row.accessObject().getName();
		} catch (Exception e) {
			return "?";
		}
	}

	@Override
	protected String resolveModule(StoredScriptReference row) {
		try {
			return row.accessObject().getSource();
		} catch (Exception e) {
			return "?";
		}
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
