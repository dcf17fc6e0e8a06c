/*
 * Fixes the RES folder view to category LIGHTS: the blueprint's light paths are read in and
 * written back from the view's current items.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;

/**
 * The Light folders (RES category LIGHTS) a Product contains.
 */
final class LightRESProductAssetVC extends RESProductAssetVC {

	@Override
	protected String peekCategory() {
		return "LIGHTS";
	}

	@Override
	protected String peekType() {
		return "Light";
	}

	@Override
	protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) {
		// A fresh copy, so the view can change its list without touching the blueprint's own list.
		return new ArrayList<String>(blueprint.getLightsPaths());
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint) {
		blueprint.setLightsPaths(peekItems());
	}
}
