/*
 * Stores an image file as an entity in the RES server under a category and returns the entity ID.
 * It first reuses an existing entity in that category whose file has the same MD5; otherwise it
 * copies the file under the category's base path and imports it. When a square image is required,
 * a non-square image is first converted by D20ImageUtil.makeSquare and written to a temp PNG. The
 * MD5 lookup and the import then both use that temp file, which is deleted afterwards.
 */
package com.calsatro.d20.dm;

import com.evrenix.common.FileCommon;
import com.evrenix.common.ObjectCommon;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.calsatro.res.server.RESEntity;
import com.calsatro.res.server.RESServer;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class ImageAssimilator {
	private static final Logger lg = Logger.getLogger(ImageAssimilator.class);

	private final DM _dm;

	ImageAssimilator(DM dm) {
		_dm = dm;
	}

	/**
	 * Every path either returns a present Optional or throws, so callers do not get an empty
	 * result from here.
	 */
	Optional<Short> assimilateImage(String name, File file, String category, String path, boolean requireSquare) throws UserVisibleException {
		ObjectCommon.throwIfNull(file, "file");
		ObjectCommon.throwIfNull(category, "category");
		// Keeps the caller's file so the finally block can tell a temp file made by squaring from
		// the caller's own file and delete only the temp file.
		File original = file;
		if (requireSquare) {
			// This call is outside the try, so if it throws there is no cleanup here;
			// ensureSquareImage deletes its own temp file when writing fails.
			file = ensureSquareImage(file, _dm.accessMainView());
		}

		try {
			/** check for existing match */
			Optional<Short> optExisting = findExisting(file, category);
			if (optExisting.isPresent()) {
				return optExisting;
			}

			/** - import if necessary */
			short imageID = importImage(name, file, category, path);
			return Optional.<Short> of(imageID);
		} finally {
			// A reference comparison is enough because ensureSquareImage returns the same File
			// object for an already square image. A failed delete is only logged, so it never
			// replaces the result or an exception in flight.
			if (file != original && !file.delete()) {
				lg.debug("Could not delete temp file: " + file);
			}
		}
	}

	/**
	 * Returns the given file unchanged if the image is already square; otherwise returns a new
	 * temp PNG that the caller owns and must delete.
	 */
	private static File ensureSquareImage(File file, JComponent anchor) throws UserVisibleException {
		BufferedImage img;
		try {
			img = ImageIO.read(file);
		} catch (IOException ioe) {
			throw new UserVisibleException("Failed to read image", ioe);
		}
		// ImageIO.read returns null rather than throwing when no registered reader can decode the
		// file.
		if (img == null) {
			throw new UserVisibleException("Failed to read image", new IOException("Unsupported image format: " + file));
		}

		try {
			if (img.getWidth() == img.getHeight()) {
				lg.debug("Image is square so using original file.");
				return file;
			}

			img = D20ImageUtil.makeSquare(img, anchor);

			file = File.createTempFile(ImageAssimilator.class.getSimpleName(), ".png");
			// The flag removes the temp file if writing throws, so no partly written file is left
			// behind; the exception still reaches the IOException handler below.
			boolean written = false;
			try {
				D20ImageUtil.writeToFile(file, img, anchor, D20ImageUtil.Format.PNG);
				written = true;
			} finally {
				if (!written) {
					file.delete();
				}
			}
			lg.debug("Squared image written to: " + file);

			return file;
		} catch (IOException ioe) {
			throw new UserVisibleException("Failed to square image", ioe);
		}
	}

	/**
	 * Matches by content, not by name, so an image imported a second time under another name
	 * resolves to the first entity in the listing with an equal MD5. Any failure, including
	 * hashing, becomes a UserVisibleException.
	 */
	private Optional<Short> findExisting(File file, String category) throws UserVisibleException {
		RESServer res = _dm.accessRES();
		try {
			String md5 = FileCommon.md5File(file);
			Collection<RESEntity> entities = res.getListing(category);
			lg.debug("Searching " + entities.size() + " existing entities for matching MD5: " + md5);
			RESEntity entity = entities.stream().filter(e -> e.getMD5().equals(md5)).findFirst().orElse(null);
			if (entity != null) {
				lg.info("Found existing entity with matching MD5:" + entity);
				return Optional.<Short> of(entity.getID());
			}
			lg.debug("No matching MD5 found.");
			return Optional.empty();
		} catch (Exception e) {
			throw new UserVisibleException("Failed to search existing entities", e);
		}
	}

	/**
	 * The destination name comes from findAvailableFile, given the requested name and the source
	 * extension. For a squared image the source is the temp file, so the extension is ".png". Copy
	 * and import failures are wrapped.
	 */
	private short importImage(String name, File file, String category, String path) throws UserVisibleException {
		String extension = "." + FileCommon.getExtension(file);
		// The relative path is joined by plain string concatenation, so any separator must already
		// be present in the base path or in path.
		String fullPath = ImageImportUtil.peekBasePath(_dm, category) + path;
		File destFile = ImageImportUtil.findAvailableFile(name, extension, fullPath);
		try {
			FileCommon.copyFile(file, destFile);
			lg.debug("Image file copied into RES: " + destFile);
			return ImageImportUtil.importCategoryImage(_dm, category, ImageImportUtil.peekFilenameKey(destFile, path));
		} catch (Exception e) {
			throw new UserVisibleException("Failed to import image file", e);
		}
	}

}
