/*
 * Writes any BufferedImage as a JPEG. toRGB first flattens the image to opaque TYPE_INT_RGB, so
 * the JPEG writer only ever sees that type. encode then takes the first JPEG writer ImageIO
 * offers, sets explicit compression at a fixed quality, deletes any existing file and writes. The
 * writer and the stream are released even when writing fails.
 */
package com.calsatro.d20.common.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes JPEG files from any image, including ones with an alpha channel, which ImageIO's JPEG
 * writer refuses or writes with wrong colours. Transparent parts become white.
 */
public final class AlternateJPEGEncoder {

	/**
	 * Quality runs from 0 to 1; higher keeps more detail in a larger file.
	 */
	private static final float QUALITY = 0.9f;

	private AlternateJPEGEncoder() {
	}

	public static void encode(BufferedImage image, File file) throws IOException {
		BufferedImage rgb = toRGB(image);

		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext())
			throw new IOException("No JPEG writer available");
		ImageWriter writer = writers.next();

		ImageWriteParam param = writer.getDefaultWriteParam();
		// setCompressionQuality throws IllegalStateException unless the mode is explicit, so this
		// call has to come first.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(QUALITY);

		// Any old content is replaced.
		if (file.exists() && !file.delete())
			throw new IOException("Unable to replace " + file.getAbsolutePath());

		// createImageOutputStream returns null when no stream provider can handle the file, which
		// is then reported as an IOException.
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		if (null == out)
			throw new IOException("Unable to write " + file.getAbsolutePath());
		try {
			writer.setOutput(out);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			writer.dispose();
			out.close();
		}
	}

	static BufferedImage toRGB(BufferedImage image) {
		// An image that is already TYPE_INT_RGB is returned as it is, not copied.
		if (BufferedImage.TYPE_INT_RGB == image.getType())
			return image;

		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = rgb.createGraphics();
		// The white fill is what turns transparent pixels white, because drawImage paints the
		// source over it; a pixel with alpha 0 keeps the white, and a half-transparent pixel is
		// blended half with white.
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
		return rgb;
	}
}
