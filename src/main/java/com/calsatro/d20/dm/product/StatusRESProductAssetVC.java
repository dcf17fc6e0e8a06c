/*
 * Maps the RES category STATUS to a product's status-icon folder paths. Reading copies the
 * blueprint's paths into a new list, and writing stores the view's current items back.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;

/**
 * The Status Icon folders (RES category STATUS) a Product contains.
 */
final class StatusRESProductAssetVC extends RESProductAssetVC {

	@Override
	protected String peekCategory() {
		return "STATUS";
	}

	@Override
	protected String peekType() {
		return "Status Icon";
	}

	@Override
	protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) {
		return new ArrayList<String>(blueprint.getStatusPaths());
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint) {
		blueprint.setStatusPaths(peekItems());
	}
}
