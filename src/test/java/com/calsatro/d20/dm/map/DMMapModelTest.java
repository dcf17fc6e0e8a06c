/*
 * Shrinks a 4x3 map to 2x2 and checks that its floor grid is trimmed while a cell inside the new
 * bounds keeps its value.
 */
package com.calsatro.d20.dm.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

class DMMapModelTest {

	@Test
	void aMapShrinksKeepingTheCellsThatStayOnIt() {
		DMMapModel map = new DMMapModel("Cave", "Module", new Dimension(4, 3));
		map.peekFloor()[1][1] = 7;

		map.resize(new Dimension(2, 2));

		assertEquals(2, map.peekFloor().length);
		assertEquals(2, map.peekFloor()[0].length);
		// Cell (1,1) lies inside a 2x2 grid, so its 7 must survive the resize.
		assertEquals(7, map.peekFloor()[1][1]);
	}
}
