package com.calsatro.d20.dm.res;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The files and folders chosen for import, and the folder of the category (the path below its
 * root) they are copied to.
 */
class ResImagesToImport {
	private final List<ResFolder> _path;
	private final List<File> _files;
	private String _destination;

	ResImagesToImport(List<ResFolder> path, List<File> files) {
		_path = path;
		_files = files;
	}

	private File resolveDestination(ImportResImagesWizard wizard) {
		File dest = wizard.defineDestination();
		// The first step is the tree's root, which stands for the category folder itself.
		for (int i = 1; i < _path.size(); i++)
			dest = new File(dest, _path.get(i).getName());
		return dest;
	}

	/**
	 * Copies the images, and folders with their images and subfolders, then has the RES server
	 * pick up the new files.
	 */
	void importImages(ImportResImagesWizard wizard) throws UserVisibleException {
		File dest = resolveDestination(wizard);
		_destination = dest.getAbsolutePath();
		try {
			FileLibrary.validateDirectory(dest);
			for (File file : _files)
				copyInto(file, dest);
			wizard._dm.accessRES().scanForChanges(wizard._category);
		} catch (IOException ioe) {
			LoggingManager.warn(ResImagesToImport.class, "Failed importing images to " + _destination, ioe);
			throw new UserVisibleException("Failed to import the images: " + ioe.getMessage(), ioe);
		}
	}

	private static void copyInto(File file, File destDir) throws IOException {
		File target = new File(destDir, file.getName());
		if (file.isDirectory()) {
			FileLibrary.validateDirectory(target);
			for (File child : ImportResImagesWizard.getDirectoryContent(file))
				copyInto(child, target);
		} else {
			FileLibrary.copyFile(file, target);
		}
	}

	String peekDestination() {
		return _destination;
	}
}
