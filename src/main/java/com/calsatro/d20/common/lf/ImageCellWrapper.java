package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * An image shown in a table cell; its description is what the cell sorts by.
 */
public class ImageCellWrapper extends ImageIcon {
	public static final ImageCellWrapper LOCKED = new ImageCellWrapper(LAF.Icons.png("locked").getImage(), "Locked");
	public static final ImageCellWrapper UNLOCKED = new ImageCellWrapper(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "");

	public ImageCellWrapper(Image image, String description) {
		super(image, description);
	}
}
