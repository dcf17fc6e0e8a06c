/*
 * Serves item images under the "ITEM" key. IDs 0..127 come from a 128-slot built-in table, and
 * every slot holds the same drawn 64x64 sword. Other IDs go to the provider. Unknown or unreadable
 * entries fall back to slot 0. The constructor builds the table and then draws a second sword into
 * the static anon field, which getAnonymous returns.
 */
package com.calsatro.d20.common.util.provider;

import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.res.UnknownEntityException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class Item extends ImageProviderCategory {

	private Image[] _builtIn;

	public Item(ImageProvider imageProvider) {
		super(imageProvider, "ITEM");
		buildBuiltIn();
		// Because anon is static, each new Item replaces the image that all instances return.
		anon = buildAnonymous();
	}
	
	public void buildBuiltIn() {
		_builtIn = new Image[128];
		int i = 0;
		_builtIn[i++] = buildAnonymous();
		for (; i < 128; i++) {
			_builtIn[i] = _builtIn[0];
		}
	}
	
	@Override
	public Image buildAnonymous() {
		// Shape points are fractions of the 64x64 size. For example, the blade tip is at (32, 6.4)
		// and its base runs from x 25.6 to 38.4 at y 38.4.
		Dimension size = new Dimension(64, 64);
		BufferedImage img = JAdvImageFactory.newImageARGB(size.width, size.height);
		Graphics2D g2 = (Graphics2D) img.getGraphics();
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2.setStroke(new BasicStroke(2));

		g2.setColor(Color.GRAY);

		int w = size.width;
		int h = size.height;
		double[] xD, yD;
		
		xD = new double[] { (0.5 * w), (0.6 * w), (0.4 * w) };
		yD = new double[] { (0.1 * h), (0.6 * w), (0.6 * w) };
		Shape blade = D20ImageEffects.polygon(xD, yD);

		xD = new double[] { (0.3 * w), (0.7 * w), (0.7 * w), (0.3 * w) };
		// The crossbar spans x 19.2..44.8 and y 38.4..41.6. The grip below it spans x 28.8..35.2
		// and y 41.6..57.6.
		yD = new double[] { (0.6 * h), (0.6 * h), (0.65 * h), (0.65 * h) };
		Shape hilt = D20ImageEffects.polygon(xD, yD);
		
		xD = new double[] { (0.45 * w), (0.55 * w), (0.55 * w), (0.45 * w) };
		yD = new double[] { (0.65 * h), (0.65 * h), (0.9 * h), (0.9 * h) };
		Shape pommel = D20ImageEffects.polygon(xD, yD);

		// All shapes are filled first and outlined afterwards, so the dark outlines sit on top of
		// the fills.
		g2.setColor(Color.LIGHT_GRAY);
		g2.fill(blade);
		g2.setColor(Color.GRAY);
		g2.fill(hilt);
		g2.fill(pommel);
		g2.setColor(Color.DARK_GRAY);
		g2.draw(blade);
		g2.draw(hilt);
		g2.draw(pommel);

		g2.dispose();
		
		return img;
	}
	
	@Override
	public Image getImage(short imageID) {
		try {
			// hack: Default Item Tokens are 0..127
			if (imageID >= 0 && imageID < 128)
				return _builtIn[imageID];

			// A null from the provider is returned as-is.
			return imageProvider.getEntityAsImage("ITEM", imageID);
		} catch (UnknownEntityException uee) {
			LoggingManager.info(ImageProvider.class, "ITEM getImage() failed, probably due to invalid imageID");
			return _builtIn[0];
		} catch (IOException ioe) {
			LoggingManager.warn(ImageProvider.class, ioe.getMessage());
			return _builtIn[0];
		}
	}

	private static Image anon;

	@Override
	public Image getAnonymous() {
		return anon;
	}
}
