/*
 * Checks that constrainSize rewrites the file at a size fitting inside the given bounds with the
 * aspect ratio kept.
 */
package com.calsatro.d20.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A product's description image is shrunk in place to fit the publisher's box.
 */
class D20ImageUtilTest {

	@Test
	void aWideImageIsShrunkToFitBothSides(@TempDir File dir) throws Exception {
		File file = new File(dir, "wide.png");
		ImageIO.write(new BufferedImage(2000, 200, BufferedImage.TYPE_INT_ARGB), "png", file);
		assertTrue(D20ImageUtil.constrainSize(file, 1000, 50, null));
		BufferedImage shrunk = ImageIO.read(file);
		// Width allows 1000/2000 = 0.5 and height 50/200 = 0.25; the smaller scale wins, so
		// 2000x200 becomes 500x50.
		assertEquals(500, shrunk.getWidth());
		assertEquals(50, shrunk.getHeight());
	}
}
