/*
 * Fixes the RES folder view to category ITEM: the blueprint's item token paths are read in and
 * written back from the view's current items.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;

/**
 * The Item Token folders (RES category ITEM) a Product contains.
 */
final class ItemRESProductAssetVC extends RESProductAssetVC {

	@Override
	protected String peekCategory() {
		return "ITEM";
	}

	@Override
	protected String peekType() {
		return "Item Token";
	}

	@Override
	protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) {
		// A fresh copy, so the view can change its list without touching the blueprint's own list.
		return new ArrayList<String>(blueprint.getItemPaths());
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint) {
		blueprint.setItemPaths(peekItems());
	}
}
