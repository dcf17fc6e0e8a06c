/*
 * Base class for looking up images in one category. A subclass passes the provider and a category
 * key, and each accessor delegates to the provider with that key. IDs 0..127 and lookup failures
 * get the shared anonymous image, an icon of it, or its PNG bytes. That image is loaded once, at
 * class initialisation, from a relative path resolved against the process working directory.
 */
package com.calsatro.d20.common.util.provider;

import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.res.UnknownEntityException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public abstract class ImageProviderCategory {
	/**
	 * This single static image is shared by every subclass, and Creature returns it directly for
	 * its reserved IDs.
	 */
	public static Image COMMON_ANONYMOUS = buildCommonAnonymous();

	private static Image buildCommonAnonymous() {
		ImageIcon icon = new ImageIcon("res/img/anonymous/anonymous.png");
		Image img = icon.getImage();
		// An icon whose file could not be loaded reports a non-positive size, and its raw image is
		// then kept. The casts to BufferedImage in getBufferedImage and getRawEntityData rely on
		// this ARGB copy.
		if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
			BufferedImage buffered = new BufferedImage(icon.getIconWidth(),
					icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = buffered.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			img = buffered;
		}
		return img;
	}

	protected final ImageProvider imageProvider;
	
	protected String categoryName;

	protected ImageProviderCategory(ImageProvider imageProvider,
			String categoryName) {
		this.imageProvider = imageProvider;
		this.categoryName = categoryName;
	}

	/**
	 * Subclasses override this to draw their own placeholder.
	 */
	protected Image buildAnonymous() {
		return COMMON_ANONYMOUS;
	}

	public Image getImage(short imageID) {
		try {
			// hack: Default Tokens are 0..127
			if (imageID >= 0 && imageID < 128)
				return COMMON_ANONYMOUS;

			// A null from the provider is passed through to the caller unchanged.
			return imageProvider.getEntityAsImage(categoryName, imageID);
		}
		catch (UnknownEntityException uee) {
			LoggingManager.info(ImageProvider.class, categoryName + " getImage() "
					+ "failed, probably due to invalid imageID");
			return COMMON_ANONYMOUS;
		}
		catch (IOException ioe) {
			LoggingManager.warn(ImageProvider.class, ioe.getMessage());
			return COMMON_ANONYMOUS;
		}
	}

	public BufferedImage getBufferedImage(short imageID) {
		try {
			// hack: Default Tokens are 0..127
			if (imageID >= 0 && imageID < 128)
				return (BufferedImage) COMMON_ANONYMOUS;

			return (BufferedImage) imageProvider.getEntityAsImage(categoryName, imageID);
		}
		catch (UnknownEntityException uee) {
			LoggingManager.info(ImageProvider.class, categoryName + " getImage() "
					+ "failed, probably due to invalid imageID");
			return (BufferedImage) COMMON_ANONYMOUS;
		}
		catch (IOException ioe) {
			LoggingManager.warn(ImageProvider.class, ioe.getMessage());
			return (BufferedImage) COMMON_ANONYMOUS;
		}
	}

	public ImageIcon getImageIcon(short imageID) {
		// The fallback icon is created on every call, even when the provider answers.
		ImageIcon fallback = new ImageIcon(COMMON_ANONYMOUS);
		try {
			// hack: Default Tokens are 0..127
			if (imageID >= 0 && imageID < 128)
				return fallback;

			return imageProvider.getImageIcon(categoryName, imageID);
		}
		catch (UnknownEntityException uee) {
			LoggingManager.info(ImageProvider.class, categoryName + " getImage() "
					+ "failed, probably due to invalid imageID");
			return fallback;
		}
		catch (IOException ioe) {
			LoggingManager.warn(ImageProvider.class, ioe.getMessage());
			return fallback;
		}
	}

	public byte[] getRawEntityData(short imageID) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// The anonymous image is encoded to PNG on every call, before the ID is checked. If
			// encoding fails, the fallback holds whatever bytes were written before the failure.
			ImageIO.write((BufferedImage) COMMON_ANONYMOUS, "png", bos);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		byte[] fallback = bos.toByteArray();

		try {
			// hack: Default Tokens are 0..127
			if (imageID >= 0 && imageID < 128)
				return fallback;

			return imageProvider.getRawEntityData(categoryName, imageID);
		}
		catch (UnknownEntityException uee) {
			LoggingManager.info(ImageProvider.class, categoryName + " getImage() "
					+ "failed, probably due to invalid imageID");
			return fallback;
		}
		catch (IOException ioe) {
			LoggingManager.warn(ImageProvider.class, ioe.getMessage());
			return fallback;
		}
	}

	/**
	 * Subclasses override this. Floor and Item return their own drawn placeholders instead.
	 */
	public Image getAnonymous() {
		return COMMON_ANONYMOUS;
	}
}
