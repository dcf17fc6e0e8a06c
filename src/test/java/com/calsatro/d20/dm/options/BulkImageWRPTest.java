package com.calsatro.d20.dm.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Rescaling by a small factor: a side that would shrink to nothing keeps one pixel.
 */
class BulkImageWRPTest {

	@Test
	void smallFactorKeepsOnePixel() {
		BufferedImage img = BulkImageWRP.rescale(new BufferedImage(100, 10, BufferedImage.TYPE_INT_ARGB), 0.05f, null);
		assertEquals(5, img.getWidth());
		assertEquals(1, img.getHeight());
	}
}
