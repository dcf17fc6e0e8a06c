/*
 * Fixes the RES folder view to category CTR: the blueprint's creature token paths are read in and
 * written back from the view's current items.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;

/**
 * The Creature Token folders (RES category CTR) a Product contains.
 */
final class CreatureRESProductAssetVC extends RESProductAssetVC {

	@Override
	protected String peekCategory() {
		return "CTR";
	}

	@Override
	protected String peekType() {
		return "Creature Token";
	}

	@Override
	protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) {
		// A fresh copy, so the view can change its list without touching the blueprint's own list.
		return new ArrayList<String>(blueprint.getCtrPaths());
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint) {
		blueprint.setCtrPaths(peekItems());
	}
}
