package com.calsatro.d20.dm.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Offering folders to add: a folder already in the Product covers its sub-folders, not a sibling
 * whose name merely starts the same.
 */
class RESProductAssetVCTest {

	@Test
	void onlyAssignedFoldersAndTheirSubFoldersAreRemoved() {
		assertEquals(Collections.singletonList("maps/caverns"), new FloorRESProductAssetVC().removeSuperfluousItems(
				Arrays.asList("maps/cave", "maps/cave/deep", "maps/caverns"), Collections.singletonList("maps/cave")));
	}
}
