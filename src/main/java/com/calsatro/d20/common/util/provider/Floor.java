/*
 * Supplies floor tile images by ID. IDs 0..255 map to 2x2 solid tiles drawn from a 256-colour
 * palette built in the constructor, laid out as 16 rows of 16. Negative IDs and IDs of 512 or more
 * go to the image provider under "FLR". A null from the provider yields the anonymous floor, while
 * an unknown or unreadable entry yields a red "?" label image.
 */
package com.calsatro.d20.common.util.provider;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.res.UnknownEntityException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class Floor extends ImageProviderCategory {

	public static final short NUM_PATTERNS = 256;
	private static final short SQRT_OF_NUM_RESERVED = 16;
	/**
	 * Sixteen squared gives 256 reserved colour indices, and both the palette and the tile arrays
	 * use this length.
	 */
	public static final short NUM_RESERVED_COLORS = SQRT_OF_NUM_RESERVED
			* SQRT_OF_NUM_RESERVED;
	/**
	 * This field is static, so every Floor construction replaces it for all instances.
	 */
	private static Image IMG_ANON_FLOOR;

	public Floor(ImageProvider imageProvider) {
		super(imageProvider, "FLR");
		buildColors();
		buildPatterns();
		_imgError = JAdvImageFactory.newLabelImage("?", D20LF.F.common(10f),
				Color.RED);
		IMG_ANON_FLOOR = buildAnonymous();
	}

	public Color[] get_colors() {
		return _colors;
	}

	private final Image _imgError;

	private Color[] _colors;

	private Image[] _tiles;

	private Image[] _patterns;

	@Override
	protected Image buildAnonymous() {
		// The result is a 2x2 checker: one diagonal light grey and the other grey.
		Dimension size = new Dimension(2, 2);
		BufferedImage img = JAdvImageFactory.newImageARGB(size.width, size.height);
		Graphics2D g2 = (Graphics2D) img.getGraphics();

		g2.setColor(Color.LIGHT_GRAY);
		g2.drawLine(0, 0, 1, 1);

		g2.setColor(Color.GRAY);
		g2.drawLine(0, 1, 1, 0);

		g2.dispose();

		return img;
	}

	private void buildColors() {
		_colors = new Color[NUM_RESERVED_COLORS];

		// Pre-filling with black keeps row 0 slots 11..15 defined, because only slots 0..10 get
		// named colours below.
		for (int i = 0; i < _colors.length; i++)
			_colors[i] = Color.BLACK;

		int i = 0;

		_colors[i++] = Color.BLACK;
		_colors[i++] = Color.WHITE;
		_colors[i++] = D20LF.C.paper();
		_colors[i++] = Color.LIGHT_GRAY;
		_colors[i++] = Color.GRAY;
		_colors[i++] = Color.DARK_GRAY;
		_colors[i++] = Color.RED;
		_colors[i++] = Color.GREEN;
		_colors[i++] = Color.BLUE;
		_colors[i++] = Color.YELLOW;
		_colors[i++] = Color.ORANGE;
		/*
		 * each following row is a gradient of one base color
		 */
		int row = 1;
		{
			// Rows 1..15 each overwrite 16 consecutive indices starting at row*16, so row 15 ends
			// at index 255 and row 0 is left untouched.
			floodRow(new Color(0xFF, 0x00, 0x00), row++);
			floodRow(new Color(0xFF, 0xFF, 0x00), row++);
			floodRow(new Color(0x00, 0xFF, 0x00), row++);
			floodRow(new Color(0x00, 0xFF, 0xFF), row++);
			floodRow(new Color(0x00, 0x00, 0xFF), row++);
			floodRow(new Color(0xFF, 0x00, 0xFF), row++);
			floodRow(new Color(0xFF, 0x80, 0x80), row++);
			floodRow(new Color(0x80, 0xFF, 0x80), row++);
			floodRow(new Color(0x80, 0x80, 0xFF), row++);
			floodRow(new Color(0x00, 0x80, 0xFF), row++);
			floodRow(new Color(0xFF, 0x00, 0x80), row++);
			floodRow(new Color(0x80, 0xFF, 0x00), row++);
			floodRow(new Color(0xFF, 0x80, 0x00), row++);
			floodRow(new Color(0x00, 0xFF, 0x80), row++);
			/*
			 * grey fill
			 */
			floodRow(new Color(0xFF, 0xFF, 0xFF), row++);
		}

		_tiles = new Image[NUM_RESERVED_COLORS];
		for (i = 0; i < _tiles.length; i++) {
			// Tile i is a solid square of colour i, so a floor ID below 256 is also its palette
			// index.
			_tiles[i] = JAdvImageFactory.newFilled(2, 2, _colors[i]);
		}
	}

	private void buildPatterns() {
		_patterns = new Image[NUM_PATTERNS];
	}

	private void floodRow(Color color, int row) {
		// For example, row 3 starts at index 48 and fills 48..63.
		final int rowAdjust = row * SQRT_OF_NUM_RESERVED;
		for (int i = 0; i < SQRT_OF_NUM_RESERVED; i++) {
			int r = color.getRed();
			int g = color.getGreen();
			int b = color.getBlue();
			/*
			 * adjust brightness
			 */
			float ratio = 1 - (i / (float) SQRT_OF_NUM_RESERVED);
			// The ratio falls from 1.0 at i=0 to 0.109375 at i=15 (0.0625*0.95+0.05), so a full
			// red of 255 ends at (int)27.89 = 27 and never reaches black.
			ratio = (ratio * 0.95f) + 0.05f;

			// The cast truncates, so each channel rounds down.
			_colors[i + rowAdjust] = new Color((int) (r * ratio), (int) (g * ratio),
					(int) (b * ratio));
		}
	}

	@Override
	public Image getImage(short imageID) {

		// Negative IDs skip the reserved ranges and go straight to the provider.
		if (imageID >= 0) {
			if (imageID < NUM_RESERVED_COLORS) {
				return _tiles[imageID];
			}
			else if ((imageID - NUM_RESERVED_COLORS) < _patterns.length) {
				throw new UnsupportedOperationException("Patterns todo");
			}
		}
		/*
		 * image was not reserved, ask the image provider
		 */
		try {
			Image image = imageProvider.getEntityAsImage("FLR", imageID);
			if (null != image)
				return image;

			LoggingManager.warn(ImageProvider.class,
					"Failed to get FLR image for: " + imageID);
			// A missing image gets the anonymous floor, while the exception cases below get the
			// error label instead.
			return IMG_ANON_FLOOR;
		}
		catch (UnknownEntityException uee) {
			LoggingManager.info(ImageProvider.class, "FLR getImage() "
					+ "failed, probably due to invalid imageID");
			return _imgError;
		}
		catch (IOException ioe) {
			LoggingManager.info(ImageProvider.class, ioe.getMessage());
			return _imgError;
		}
	}

	@Override
	public Image getAnonymous() {
		// Rebuilds the image if the static field has not been set yet.
		if (IMG_ANON_FLOOR == null) {
			IMG_ANON_FLOOR = buildAnonymous();
		}
		return IMG_ANON_FLOOR;
	}
}
