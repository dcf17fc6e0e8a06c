/*
 * Asks the user for files or a directory and returns them, throwing UserCancelledException on
 * cancel. show picks the native Windows dialog when on Windows with the "nativeFileChooser"
 * preference set, and a JFileChooser otherwise. Each path starts in the directory remembered under
 * a key and stores the chosen directory back through recordPath. In save mode, show appends the
 * extension afterwards and asks again before overwriting. Declining that question reopens the
 * dialog by recursion.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.common.systemextensions.ExtensionFactory;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.lf.windows.HasChoosableFilter;
import com.calsatro.lf.windows.WindowsFileDialog;
import com.calsatro.lf.windows.WindowsOpenFileDialog;
import com.calsatro.lf.windows.WindowsSaveFileDialog;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;

public class FileChooserFactory {
	public static File[] show(AbstractApp app, Component source, String suggestedFilename, String extension, String initialPathKey, String approveButtonText, boolean isOpenMode, boolean multiFile, FileFilterForExtension filter) throws UserCancelledException {
		if (source == null) {
			// With no source component, dialogs are parented to the app's tabletop.
			source = Rules.getInstance().getAbstractApp().accessTabletop();
		}

		String initialPath = app.accessPathMemory().getPath(initialPathKey);
		// Kept so a reopened dialog gets the bare name again; passing the already extended one
		// would yield "map.d20.d20".
		final String originalSuggestedFilename = suggestedFilename;
		if (null != suggestedFilename && null != extension) {
			suggestedFilename += '.' + extension;
		}

		boolean win = ExtensionFactory.isWindows();
		File[] files;
		if (win && app.accessPreferences().accessBoolean("nativeFileChooser")) {
			files = showWin(app, source, initialPathKey, approveButtonText, isOpenMode, initialPath, suggestedFilename, multiFile, filter);
		} else {
			files = showJava(app, source, initialPathKey, approveButtonText, isOpenMode, initialPath, suggestedFilename, multiFile, filter);
		}

		if (!isOpenMode && null != extension) {
			// Kept to see whether addExtension produced a new File. The Java dialog has already
			// confirmed overwriting the name as chosen, so only a changed name is checked here,
			// e.g. typed "map" becoming an existing "map.d20".
			final File chosen = files[0];
			int i = files.length;
			// Counts down from the last index so every selected file gets the extension.
			while (i-- > 0) {
				files[i] = addExtension(files[i], extension);
			}
			if (files[0] != chosen && files[0].exists() && !D20LF.Dlg.showConfirmation(source, files[0].getName() + " already exists.  Do you want to replace it?")) {
				return show(app, source, originalSuggestedFilename, extension, initialPathKey, approveButtonText, isOpenMode, multiFile, filter);
			}
		}
		return files;
	}

	public static File showBasicOpenChooser(Component source, FileFilterForExtension filter) throws UserCancelledException {
		// does not record the path
		File[] files = showJava(null, source, null, "Open", true, null, null, false, filter);
		return files[0];
	}

	public static File showBasicOpenDirectoryChooser(Component source, FileFilterForExtension filter) throws UserCancelledException {
		return showBasicOpenDirectoryChooser(null, source, null, filter);
	}

	public static File showBasicOpenDirectoryChooser(AbstractApp app, Component source, String initialPathKey, FileFilterForExtension filter) throws UserCancelledException {
		// Without an app there is no path memory, so the chooser opens at its default directory.
		String initialPath = null != app ? app.accessPathMemory().getPath(initialPathKey) : null;
		File[] files = showJava(app, source, initialPathKey, "Choose Directory", true, initialPath, null, false, filter, JFileChooser.DIRECTORIES_ONLY);
		return files[0];
	}

	private static File[] showJava(final AbstractApp app, Component source, String initialPathKey, String approveButtonText, boolean isOpenMode, String initialPath, String suggestedFilename, boolean multiFile, FileFilterForExtension filter) throws UserCancelledException {
		return showJava(app, source, initialPathKey, approveButtonText, isOpenMode, initialPath, suggestedFilename, multiFile, filter, JFileChooser.FILES_ONLY);
	}

	private static File[] showJava(final AbstractApp app, Component source, String initialPathKey, String approveButtonText, boolean isOpenMode, String initialPath, String suggestedFilename, boolean multiFile, FileFilterForExtension filter, int fileSelectionMode) throws UserCancelledException {
		JFileChooser chooser;
		if (initialPath != null) {
			chooser = new JFileChooser(initialPath);
		} else {
			chooser = new JFileChooser();
		}

		if (suggestedFilename != null) {
			// With a null initialPath, File treats the suggestion as a path on its own.
			chooser.setSelectedFile(new File(initialPath, suggestedFilename));
		}

		if (approveButtonText != null) {
			chooser.setApproveButtonText(approveButtonText);
		}

		// Multi-selection is only enabled for open dialogs; save always yields one file.
		if (isOpenMode && multiFile) {
			chooser.setMultiSelectionEnabled(true);
		}

		if (null != filter) {
			chooser.setFileFilter(filter);
		}

		chooser.setFileSelectionMode(fileSelectionMode);

		// Display it.
		int result = (isOpenMode) ? chooser.showOpenDialog(source) : chooser.showSaveDialog(source);

		if (result == JFileChooser.APPROVE_OPTION) {

			File[] files;
			if ((isOpenMode) && multiFile) {
				files = chooser.getSelectedFiles();
			} else {
				files = new File[] { chooser.getSelectedFile() };
			}

			// Overwrite confirmation; declining reopens the same dialog with the same suggestion.
			if (!isOpenMode && files[0].exists()) {
				if (!D20LF.Dlg.showConfirmation(source, files[0].getName() + " already exists.  Do you want to replace it?"))
					return showJava(app, source, initialPathKey, approveButtonText, isOpenMode, initialPath, suggestedFilename, multiFile, filter);
			}

			// For directory selection, the chosen directory itself is remembered rather than its
			// parent.
			return recordPath(app, initialPathKey, files, fileSelectionMode == JFileChooser.DIRECTORIES_ONLY);

		} else {
			throw new UserCancelledException("File Chooser Cancelled");
		}
	}

	/**
	 * Adapts a FileFilter to FilenameFilter by rebuilding the File from directory and name.
	 */
	private static class FilenameFilterWrapper implements FilenameFilter {
		private final FileFilter _filter;

		public FilenameFilterWrapper(FileFilter filter) {
			_filter = filter;
		}

		@Override
		public boolean accept(File dir, String name) {
			return _filter.accept(new File(dir, name));
		}
	}

	private static File[] showWin(AbstractApp app, Component source, String initialPathKey, String approveButtonText, boolean isOpenMode, String initialPath, String suggestedFilename, boolean multiFile, FileFilterForExtension filter) throws UserCancelledException {
		// The native dialog takes the suggested name joined onto the initial path as its starting
		// file.
		if (null != initialPath && null != suggestedFilename) {
			initialPath += File.separator + suggestedFilename;
		}

		WindowsFileDialog dlg = null;
		try {
			File initialFile;
			if (initialPath != null)
				initialFile = new File(initialPath);
			else
				initialFile = null;

			dlg = (isOpenMode) ? new WindowsOpenFileDialog(initialFile) : new WindowsSaveFileDialog(initialFile);

			if (isOpenMode && multiFile)
				((WindowsOpenFileDialog) dlg).setMultiSelectionEnabled(true);

			// A catch-all "All" filter is offered next to the given one.
			if (null != filter) {
				((HasChoosableFilter) dlg).addChoosableFileFilter(filter);
				((HasChoosableFilter) dlg).addChoosableFileFilter(new FileFilterForExtension("*.*", "All"));
			}
		} catch (Exception e) {
			// Setup failures are reported to the user, and a dialog that was never created is then
			// treated as a cancel.
			LoggingManager.severe(WindowsFileDialog.class, "Failed to initialize Native File Chooser", e);
			D20LF.Dlg.showError(source, "Failed to initialize Native File Chooser.\nPlease disable this option via: \n    Options -> General -> Native File Chooser");
		}
		// Display it.
		if (null == dlg || !dlg.showDialogBlocking(source, approveButtonText))
			throw new UserCancelledException("File Chooser Cancelled");

		// Open mode reads the file array even for a single selection.
		File[] files = (isOpenMode) ? ((WindowsOpenFileDialog) dlg).getSelectedFiles() : new File[] { dlg.getSelectedFile() };
		return recordPath(app, initialPathKey, files, false);
	}

	/**
	 * Failures here, such as a file with no parent, are only logged, and the files are returned
	 * regardless.
	 */
	private static File[] recordPath(AbstractApp app, String initialPathKey, File[] files, boolean isDirectoryOnly) {
		if (null != app) {
			try {
				File file = isDirectoryOnly ? files[0] : files[0].getParentFile();
				app.accessPathMemory().setPath(initialPathKey, file.getPath());
			} catch (Exception e) {
				LoggingManager.warn(FileChooserFactory.class, "Failed to record path for: " + initialPathKey + " path: " + files[0], e);
			}
		} else {
			LoggingManager.debug(FileChooserFactory.class, "Not recording path because app==null");
		}

		return files;
	}

	/**
	 * Dots are stripped from the extension and the suffix is compared case-insensitively. For
	 * example, "notes.D20" with ".d20" is returned unchanged, while "notes" becomes "notes.d20".
	 */
	private static File addExtension(File selectedfile, String extension) {
		String path = selectedfile.getPath();
		extension = extension.replace(".", "").trim();

		final boolean hasExtension = path.toLowerCase().endsWith(extension.toLowerCase());
		if (hasExtension) {
			return selectedfile;
		} else {
			final String filename = path + "." + extension;
			return new File(filename);
		}
	}
}
