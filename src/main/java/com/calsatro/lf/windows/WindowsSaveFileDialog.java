package com.calsatro.lf.windows;

import java.awt.FileDialog;
import java.io.File;

/**
 * Native dialog for choosing the file to save to.
 */
public class WindowsSaveFileDialog extends WindowsFileDialog {

	public WindowsSaveFileDialog(File initialFile) {
		super(initialFile, FileDialog.SAVE);
	}
}
