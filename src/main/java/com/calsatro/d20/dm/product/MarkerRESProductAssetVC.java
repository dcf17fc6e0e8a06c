/*
 * Gives the RES folder tab its category MARKERS and kind name Marker, loads the blueprint's marker
 * paths into a fresh list, and writes the tab's current items back as the new marker paths.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;

/**
 * The Marker folders (RES category MARKERS) a Product contains.
 */
final class MarkerRESProductAssetVC extends RESProductAssetVC {

	@Override
	protected String peekCategory() {
		return "MARKERS";
	}

	@Override
	protected String peekType() {
		return "Marker";
	}

	@Override
	protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) {
		return new ArrayList<String>(blueprint.getMarkersPaths());
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint) {
		blueprint.setMarkersPaths(peekItems());
	}
}
