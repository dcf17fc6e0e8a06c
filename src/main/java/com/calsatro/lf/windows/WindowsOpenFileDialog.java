package com.calsatro.lf.windows;

import java.awt.FileDialog;
import java.io.File;

/**
 * Native dialog for opening one or, when enabled, several files.
 */
public class WindowsOpenFileDialog extends WindowsFileDialog {

	public WindowsOpenFileDialog(File initialFile) {
		super(initialFile, FileDialog.LOAD);
	}

	public void setMultiSelectionEnabled(boolean enabled) {
		setMultiSelection(enabled);
	}

	public File[] getSelectedFiles() {
		return selectedFiles();
	}
}
