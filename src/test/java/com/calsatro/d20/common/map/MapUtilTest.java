package com.calsatro.d20.common.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class MapUtilTest {

	@Test
	void floodPaintsOnlyTheOrthogonallyConnectedRegion() {
		short[][] floor = {
				{ 1, 1, 2, 1 },
				{ 2, 1, 2, 1 },
				{ 1, 2, 1, 1 } };
		// Start at column 1, row 0: the 1s reached without crossing a 2 or going diagonal.
		MapUtil.flood(floor, new Point(1, 0), (short) 7);

		assertArrayEquals(new short[] { 7, 7, 2, 1 }, floor[0]);
		assertArrayEquals(new short[] { 2, 7, 2, 1 }, floor[1]);
		assertArrayEquals(new short[] { 1, 2, 1, 1 }, floor[2]);
	}
}
