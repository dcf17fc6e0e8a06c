package com.calsatro.d20.dm.console.createmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;

import org.junit.jupiter.api.Test;

class CalcsTest {

	@Test
	void previewFitsSquareCellsCenteredAndZoomReadsTheImageUnderTheMouse() {
		Calcs calcs = new Calcs();
		// A 10x5 map in a 400x300 preview: 40-pixel cells, the canvas centered vertically.
		calcs.update(new Dimension(400, 300), new Dimension(10, 5));

		assertEquals(40, calcs._delta);
		assertEquals(0, calcs._fromX);
		assertEquals(50, calcs._fromY);
		assertEquals(400, calcs._toX);
		assertEquals(250, calcs._toY);
		assertTrue(calcs.isWithin(new Point(0, 50)));
		assertFalse(calcs.isWithin(new Point(200, 250)));

		// The middle of the canvas over an 800x400 image is the image's middle, so a 100-pixel
		// zoom square shows image pixels 350..450 x 150..250, with 80 image pixels per column.
		ZoomCalcs zoom = new ZoomCalcs();
		zoom.update(100, calcs, new Point(200, 150), 800, 400);
		assertEquals(350, zoom._sX);
		assertEquals(150, zoom._sY);
		assertEquals(80, zoom._delta);
		assertTrue(zoom.isMeaningful());
	}
}
