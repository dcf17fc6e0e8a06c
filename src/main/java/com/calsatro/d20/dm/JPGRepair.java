/*
 * Re-encodes JPG images in place by loading each one and writing it back as JPG through
 * D20ImageUtil. repair walks the campaign's RES directory for file names ending in the JPG
 * extension and reports progress on a BlockerView; requiresRepair limits it to games with no
 * version. repairImages instead goes through every image ID in each category of a ResWiring and
 * re-encodes only those whose entity file has a JPG extension. A failure on one file is logged and
 * the loop moves on.
 */
package com.calsatro.d20.dm;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.res.server.CategoryImportEntities;
import com.calsatro.res.server.ResWiring;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class JPGRepair {

	private static final Logger lg = Logger.getLogger(JPGRepair.class);

	/**
	 * A game without a version needs its legacy JPGs repaired.
	 */
	static boolean requiresRepair(GameModel game) {
		return null == game.getVersion();
	}

	static void repair(DM dm, GameModel game, BlockerView blocker) {
		lg.warn("Reparing...");
		blocker.updateMessage("Gathering legacy JPGs...");
		File resRoot = dm.accessCampaignConcrete().getRES();
		List<File> files = FileLibrary.getDirectoryContent(resRoot, true, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Lowercasing the name makes the suffix test ignore case.
				String lowerCase = name.toLowerCase();
				return lowerCase.endsWith(D20ImageUtil.Format.JPG.asExtension());
			}
		});

		int i = 0;
		int size = files.size();
		for (File file : files) {
			// The pre-increment counts from 1; with three files the messages read 1/3, 2/3, 3/3.
			blocker.updateMessage("Processing legacy JPGs (" + (++i) + "/" + size + ")...");
			try {
				lg.warn("Reparing: " + file);
				BufferedImage image = D20ImageUtil.loadImage(file);
				// Writes over the file that was just read, so the repaired image replaces the
				// legacy one.
				D20ImageUtil.writeToFile(file, image, dm.accessFrame(), D20ImageUtil.Format.JPG);
			} catch (Exception x) {
				lg.error("Failed to repair: " + file.getAbsolutePath(), x);
			}
		}
	}

	/**
	 * Hands each category name and its entities to the private overload.
	 */
	public static void repairImages(DM dm, ResWiring wiring) {
		Iterator<Map.Entry<String, CategoryImportEntities>> iterator = wiring.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CategoryImportEntities> entry = iterator.next();
			repairImages(dm, entry.getKey(), entry.getValue());
		}
	}

	private static void repairImages(DM dm, String category, CategoryImportEntities entities) {
		// Only the mapping's values, the image IDs, are used; the keys are ignored.
		Collection<Short> imageIDs = entities.getMapping().values();
		Iterator<Short> iterator = imageIDs.iterator();
		while (iterator.hasNext()) {
			Short id = iterator.next();
			try {
				File file = dm.accessRES().getEntityFile(category, id);
				String extension = FileLibrary.getExtension(file);
				// The test is on the entity file's actual extension, so non-JPG images in the same
				// category are left untouched.
				if (D20ImageUtil.Format.JPG.matches(extension)) {
					lg.warn("Repairing: " + file);
					BufferedImage image = D20ImageUtil.loadImage(file);
					D20ImageUtil.writeToFile(file, image, dm.accessFrame(), D20ImageUtil.Format.JPG);
				}
			} catch (Exception x) {
				lg.error("Failed to repair: " + id);
			}
		}
	}
}
