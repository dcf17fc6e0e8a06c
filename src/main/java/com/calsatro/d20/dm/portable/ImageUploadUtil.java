/*
 * Stages an image in the campaign's temp folder and uploads it to the GM. A caller gives the
 * category, base name, sub-path and extension, then calls resolve to pick an unused file under the
 * temp root plus that sub-path. The file is then filled with writeToFile or copy, and
 * sendCustomImagesToGM uploads it. The fill and upload methods all work on the file that resolve
 * chose, so resolve must be called first.
 */
package com.calsatro.d20.dm.portable;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.ManuallySpecifiedImageBinder;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.transport.FileUploader;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;

public class ImageUploadUtil {
	private final String _category;
	private final String _filename;
	private final String _extension;
	private final String _path;
	private AbstractApp abstractApp;
	private String saveAs;
	private File tempFolder;
	private File _file;

	public ImageUploadUtil(
		AbstractApp app,
		String category, String filename, String path, String extension)
	{
		this.abstractApp = app;
		// The temp root is read once here, so later calls keep using this folder.
		this.tempFolder = abstractApp.accessCampaign().getTempRootFolder();

		_category = category;
		_filename = filename;
		_path = path;
		_extension = extension;
	}

	/**
	 * Tries the bare name first, then a counter suffix before the extension. For example, "orc"
	 * with ".png" gives orc.png, then orc1.png if that exists, up to orc4999.png. After 5000 tries
	 * it gives up, and any failure while creating the path becomes a UserVisibleException.
	 */
	public static File findAvailableFile(String name, String extension, String path) throws UserVisibleException {
		int counter = 0;
		while (counter < 5000) {
			// Assemble the path
			String safeName = FileLibrary.encodeIllegalCharacters(name);
			StringBuilder filename = new StringBuilder(safeName);
			if (counter != 0) {
				filename.append(counter);
			}
			counter++;
			// The extension is appended exactly as given, with no dot added.
			filename.append(extension);

			File file = new File(path, filename.toString());

			try {
				FileLibrary.ensurePathExists(file);

				// Check if it exists already
				if (file.exists())
					continue;

				return file;
			} catch (Exception e) {
				String msg = "Failed resolve file";
				throw new UserVisibleException(msg, e);
			}
		}
		throw new UserVisibleException("Clean out " + path + " and try again");
	}

	/**
	 * Find available filename in the temp folder path
	 */
	public void resolve()
	throws UserVisibleException
	{
		// The sub-path is joined to the temp path by plain string concatenation, so it must supply
		// its own leading separator.
		_file = findAvailableFile(_filename, _extension, tempFolder.getPath() + _path);
	}

	public void writeToFile(Image image, JComponent imageObs, D20ImageUtil.Format format)
	throws UserVisibleException
	{
		D20ImageUtil.writeToFile(_file, image, imageObs, format);
	}

	public void copy(File originalFile) throws UserVisibleException{
		try {
			FileLibrary.copyFile(originalFile, _file);
		} catch (IOException ioe) {
			String msg = "Failed to copy";
			LoggingManager.warn(ImageImportUtil.class, msg, ioe );
			throw new UserVisibleException(msg + ": " + ioe.getMessage(), ioe);
		}
	}

	/**
	 * Casts the app to PC. Returns the uploader's result, or 0 after a transport or IO failure has
	 * been logged and shown in an error dialog.
	 */
	public short sendCustomImagesToGM() {

		PC app = (PC) this.abstractApp;
		FileUploader uploader = new FileUploader(app);

		// Upload to GM
		try {

			// Tells the uploader whether the staged file is already encoded.
			return uploader.uploadRESFile(_file, _category, CryptUtil.isEncoded(_file));

		} catch (TransportException exception) {
			String msg = "Failed to communicate with GM while uploading image";
			LoggingManager.warn(ManuallySpecifiedImageBinder.class, msg, exception);
			D20LF.Dlg.showError(this.abstractApp.accessFrame(), msg);
		} catch (IOException ioe) {
			String msg = "Failed to upload Creature";
			LoggingManager.warn(ManuallySpecifiedImageBinder.class, msg, ioe);
			D20LF.Dlg.showError(this.abstractApp.accessFrame(), msg);
		}

		return 0;
	}

}
