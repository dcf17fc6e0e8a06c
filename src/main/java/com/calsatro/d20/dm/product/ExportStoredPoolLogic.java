/*
 * Supplies the Pool specifics to the shared export. Ids come from the blueprint's pool list and
 * references from the DM's stored pools. Each entry is written unballed as plain XML into pool/,
 * named by a three-digit index, its name and d20_pool.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.StoredPoolReference;

import java.util.List;

/**
 * Exports the Product's Pools into the archive folder "pool".
 */
final class ExportStoredPoolLogic extends ExportStoredRefLogic<Pool, StoredPoolReference> {
	@Override
	protected String peekType() {
		return "Pool";
	}

	@Override
	protected String peekCategory() {
		return "pool";
	}

	@Override
	protected String peekExtension() {
		return "d20_pool";
	}

	@Override
	protected List<Short> peekIDs(ProductBlueprintModel blueprint) {
		return blueprint.getPools();
	}

	@Override
	protected List<StoredPoolReference> allReferences(DM dm) throws UserVisibleException {
		// Encrypted pools among the chosen ones make the export fail rather than being skipped.
		return dm.accessStoredPool();
	}

	@Override
	protected String deriveName(Pool item) {
		return item.getName();
	}
}
