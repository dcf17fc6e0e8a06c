/*
 * Fixes the RES folder view to category FLR: the blueprint's map tile paths are read in and
 * written back from the view's current items.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;

/**
 * The Map Tile folders (RES category FLR) a Product contains.
 */
final class FloorRESProductAssetVC extends RESProductAssetVC {

	@Override
	protected String peekCategory() {
		return "FLR";
	}

	@Override
	protected String peekType() {
		return "Map Tile";
	}

	@Override
	protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) {
		// A fresh copy, so the view can change its list without touching the blueprint's own list.
		return new ArrayList<String>(blueprint.getFlrPaths());
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint) {
		blueprint.setFlrPaths(peekItems());
	}
}
