/*
 * Copies a list of source paths into a subfolder named after the category inside a chosen export
 * folder. Each source lands directly in that subfolder under its own file name: files are copied
 * as files and directories through a directory copy. The stopper is checked before each copy so a
 * long export can be interrupted between items.
 */
package com.calsatro.d20.dm.product.addons;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class FileExportLogic {
	private static final Logger lg = Logger.getLogger(FileExportLogic.class);

	private final String _category;
	private final List<String> _paths;

	public FileExportLogic(String category, List<String> paths) {
		_category = category;
		_paths = paths;
	}

	/**
	 * A missing source fails at once. Otherwise the destination path is prepared, then the file or
	 * directory is copied, and any failure is wrapped with both paths.
	 */
	static void copy(File file, File toFile) throws UserVisibleException {
		if (!file.exists())
			throw new UserVisibleException("Failed to find source file: " + file.getAbsolutePath());

		try {
			FileLibrary.ensurePathExists(toFile);
			if (file.isFile())
				FileLibrary.copyFile(file, toFile);
			else
				FileLibrary.copyDirectory(file, toFile, true);
		} catch (Exception e) {
			throw new UserVisibleException("Failed to copy: " + file.getAbsolutePath() + " to: " + toFile.getAbsolutePath(), e);
		}
	}

	public void export(DM dm, File folder, ProgressListener progress, Stoppable stopper) throws UserVisibleException, Stoppable.DeathSignaledException {
		int num = _paths.size();
		// With no paths, nothing is created, not even the subfolder.
		if (num == 0) {
			lg.debug("Nothing to export for: " + _category);
			return;
		}

		File subfolder = new File(folder, _category);
		// File.mkdir returns false if the subfolder already exists or its parent is missing, so
		// either case aborts the export.
		if (!subfolder.mkdir())
			throw new UserVisibleException("Failed to create subfolder: " + subfolder.getName());

		for (String path : _paths) {
			// A stop raised here leaves the items already copied in place.
			stopper.throwIfDead();

			File original = new File(path);
			// Only the file name is kept, so two sources with the same name map to the same
			// destination.
			String newPath = subfolder.getPath() + File.separator + original.getName();
			File destenation = new File(newPath);
			copy(original, destenation);
		}
	}
}
