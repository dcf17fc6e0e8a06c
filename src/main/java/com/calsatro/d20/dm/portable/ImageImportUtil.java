/*
 * Copies or writes an image into a resource category directory, then registers it with the
 * resource server to get a short ID. The constructor fixes the base directory as RES location path
 * + '/' + category + '/', and _path is appended to it as given. The usual order is resolve() to
 * choose the target file, then copy or writeToFile to fill it, then importCategoryImage to rescan
 * the category and look up the ID. getFile and getFilenameKey return values only after resolve.
 * findExisting can be called first to detect an identical image already stored.
 */
package com.calsatro.d20.dm.portable;

import com.ralvavia.plugin.api.ImageImportService;
import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.res.server.RESServer;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;

public class ImageImportUtil {
	private final String _category;
	private final String _filename;
	private final String _extension;
	private final ImageImportService _svc;
	private final String _basePath;
	private final String _path;
	private File _file;

	public ImageImportUtil(ImageImportService svc, String category, String filename, String path, String extension) {
		_svc = svc;
		_category = category;
		_filename = filename;
		_path = path;
		_extension = extension;
		_basePath = basePath();
	}

	/**
	 * The image is written to a temp file in the given format and hashed with MD5. The hash is
	 * compared against each file listed in the target directory. On the first match, the method
	 * returns that file's ID when the RES is a RESServer. Otherwise it stops searching. It returns
	 * 0 when nothing matches, when the RES is not a RESServer, or after any logged exception. The
	 * temp file is deleted in every case.
	 */
	public short findExisting(Image img, JComponent imageObs, D20ImageUtil.Format format) {
		File file = null;
		try {
			file = File.createTempFile("d20Pro_temp_import_img", ".tmp");
			D20ImageUtil.writeToFile(file, img, imageObs, format);
			String md5 = FileLibrary.md5File(file);

			File dir = new File(_basePath + _path);
			List<File> files = FileLibrary.getDirectoryContent(dir, false, null);
			for (File otherFile : files) {
				if (md5.equals(FileLibrary.md5File(otherFile))) {
					LoggingManager.info(ImageImportUtil.class, "Found matching file: " + otherFile.getAbsolutePath());
					final String filenameKey = getFilenameKey(otherFile);
					if (_svc.accessRES() instanceof RESServer) {
						return ((RESServer) _svc.accessRES()).getID(_category, filenameKey);
					}
					break;
				}
			}
		} catch (Exception e) {
			LoggingManager.warn(ImageImportUtil.class, "Failed to findExisting", e);
		} finally {
			if (file != null) {
				file.delete();
			}
		}

		return 0;
	}

	private String basePath() {
		return peekBasePath(_svc, _category);
	}

	public static String peekBasePath(ImageImportService svc, String category) {
		// Example: a RES location path "/res" and category "portraits" give "/res/portraits/".
		return svc.getRESLocation().getPath() + '/' + category + '/';
	}

	/**
	 * The first candidate is the name with illegal characters encoded plus the extension. The
	 * extension must carry its own dot, as in "Orc" and ".png" giving "Orc.png". A candidate that
	 * does not exist is returned. If it exists, the user is asked to overwrite: yes returns that
	 * same file, and no throws.
	 */
	public static File findAvailableFile(String name, String extension, String path) throws UserVisibleException {
		int counter = 0;
		boolean useCounter = false;

		while (counter < 5000) {
			String safeName = FileLibrary.encodeIllegalCharacters(name);
			StringBuilder filename = new StringBuilder(safeName);
			if (counter != 0) {
				filename.append(counter);
			}
			counter++;

			// extension is included
			filename.append(extension);

			File file = new File(path, filename.toString());
			try {
				FileLibrary.ensurePathExists(file);

				if (!file.exists()) {
					return file;
				}

				if (useCounter) {
					continue;
				}

				if ( D20LF.Dlg.showConfirmation( Rules.getInstance().getAbstractApp().accessFrame(), 
				        "A file with the specified filename already exists, do you wish to overwrite the current file with this one?" )) {
					return file;
				} else {
					throw new UserVisibleException("Requested action canceled. Rename and try again.");
				}
			} catch (UserVisibleException e) {
				throw e;
			} catch (Exception e) {
				String msg = "Failed resolve file";
				throw new UserVisibleException(msg, e);
			}
		}

		// Reached only after 5000 iterations have passed without returning.
		throw new UserVisibleException(
				"Clean out " + path + " and try again");
	}

	public void resolve() throws UserVisibleException {
		_file = findAvailableFile(_filename, _extension, _basePath + _path);
	}

	/**
	 * Builds the key relative to the category directory. For example, path "" gives "orc.png", and
	 * path "monsters" gives "monsters/orc.png".
	 */
	public static String peekFilenameKey(File file, String path) {
		if (path.length() == 0) {
			return file.getName();
		}
		return path + "/" + file.getName();
	}

	private String getFilenameKey(File file) {
		return peekFilenameKey(file, _path);
	}

	public String getFilenameKey() {
		return getFilenameKey(_file);
	}

	public File getFile() {
		return _file;
	}

	public static short importCategoryImage(ImageImportService svc, String category, String filenameKey) throws UserVisibleException {
		// The cast sits outside the try, so a non-RESServer RES is not wrapped in a
		// UserVisibleException.
		RESServer res = (RESServer) svc.accessRES();
		try {
			res.scanForChanges(category);
			svc.recognizeResourceRefresh();

			return res.getID(category, filenameKey);
		} catch (Exception e) {
			String msg = "Failed to import " + category + " image";
			throw new UserVisibleException(msg, e);
		}
	}

	/**
	 * Needs resolve() first, because the lookup key comes from the resolved file. The cause's
	 * message is folded into the text, but the cause itself is only logged.
	 */
	public short importCategoryImage() throws UserVisibleException {
		RESServer res = (RESServer) _svc.accessRES();
		try {
			res.scanForChanges(_category);
			_svc.recognizeResourceRefresh();

			return res.getID(_category, getFilenameKey());
		} catch (Exception e) {
			String msg = "Failed to import " + _category + " image";
			LoggingManager.warn(ImageImportUtil.class, msg, e);
			throw new UserVisibleException(msg + ": " + e.getMessage());
		}
	}

	public void copy(File originalFile) throws UserVisibleException {
		try {
			// The target is the file chosen by resolve(), and an existing file there is
			// overwritten once the user has agreed to it.
			FileLibrary.copyFile(originalFile, _file);
		} catch (IOException ioe) {
			String msg = "Failed to copy";
			LoggingManager.warn(ImageImportUtil.class, msg, ioe);
			throw new UserVisibleException(msg + ": " + ioe.getMessage(), ioe);
		}
	}

	/**
	 * This is the in-memory alternative to a copy.
	 */
	public void writeToFile(Image image, JComponent imageObs, D20ImageUtil.Format format) throws UserVisibleException {
		// Writes into the file chosen by resolve(), so resolve must run first.
		D20ImageUtil.writeToFile(_file, image, imageObs, format);
	}
}
