/*
 * Supplies the Script specifics to the shared export. Ids come from the blueprint's script list
 * and references from the DM's stored scripts. Each entry is written unballed as plain XML into
 * script/, named by a three-digit index, its name and d20_script.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;
import com.ralvavia.temp_extraction.plugin.feature.model.script.StoredScriptReference;

import java.util.List;

/**
 * Exports the Product's Scripts into the archive folder "script".
 */
final class ExportStoredScriptLogic extends ExportStoredRefLogic<Script, StoredScriptReference> {
	@Override
	protected String peekType() {
		return "Script";
	}

	@Override
	protected String peekCategory() {
		return "script";
	}

	@Override
	protected String peekExtension() {
		return "d20_script";
	}

	@Override
	protected List<Short> peekIDs(ProductBlueprintModel blueprint) {
		return blueprint.getScripts();
	}

	@Override
	protected List<StoredScriptReference> allReferences(DM dm) throws UserVisibleException {
		// Only the references the blueprint names are exported, in its order; unknown ids are
		// logged and skipped.
		return dm.accessStoredScript();
	}

	@Override
	protected String deriveName(Script item) {
		return item.getName();
	}
}
