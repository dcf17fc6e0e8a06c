/*
 * Checks that AlternateJPEGEncoder writes an image with alpha as a readable JPEG, keeping opaque
 * pixels and turning transparent ones white.
 */
package com.calsatro.d20.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlternateJPEGEncoderTest {

	@Test
	void translucentImageIsWrittenAsJPEGOnWhite(@TempDir Path dir) throws Exception {
		// A new ARGB image starts with every pixel zero, transparent black, so the right half
		// checks that transparency turns white rather than the black its color bits hold.
		BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				img.setRGB(x, y, Color.BLUE.getRGB());
		// The right half stays fully transparent.

		File file = dir.resolve("floor.jpg").toFile();
		AlternateJPEGEncoder.encode(img, file);

		BufferedImage read = ImageIO.read(file);
		assertEquals(16, read.getWidth());
		Color left = new Color(read.getRGB(3, 4));
		Color right = new Color(read.getRGB(12, 4));
		// The loose bounds allow for JPEG's lossy color shifts.
		assertTrue(left.getBlue() > 200 && left.getRed() < 60, "blue stays blue: " + left);
		assertTrue(right.getRed() > 240 && right.getGreen() > 240 && right.getBlue() > 240, "transparent becomes white: " + right);
	}
}
