package com.calsatro.lf.windows;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import com.calsatro.common.util.FileFilterForExtension;

/**
 * The platform's own file dialog (java.awt.FileDialog) behind the calls the file chooser factory
 * makes. A file is offered when any of the choosable filters accepts it; a filter for "*.*"
 * stands for all files.
 */
public abstract class WindowsFileDialog implements HasChoosableFilter {

	private final File _initialFile;

	private final int _mode;

	private final List<FileFilter> _filters = new ArrayList<FileFilter>();

	private boolean _multiSelection = false;

	private File[] _selected = new File[0];

	protected WindowsFileDialog(File initialFile, int mode) {
		_initialFile = initialFile;
		_mode = mode;
	}

	@Override
	public void addChoosableFileFilter(FileFilter filter) {
		_filters.add(filter);
	}

	protected void setMultiSelection(boolean multi) {
		_multiSelection = multi;
	}

	/**
	 * Shows the dialog and waits until it closes; true when the user picked at least one file.
	 */
	public boolean showDialogBlocking(Component source, String approveButtonText) {
		Window owner = null == source ? null : (source instanceof Window ? (Window) source : SwingUtilities.getWindowAncestor(source));
		String title = null == approveButtonText ? "" : approveButtonText;
		FileDialog dlg;
		if (owner instanceof Dialog)
			dlg = new FileDialog((Dialog) owner, title, _mode);
		else if (owner instanceof Frame)
			dlg = new FileDialog((Frame) owner, title, _mode);
		else
			dlg = new FileDialog((Frame) null, title, _mode);

		if (null != _initialFile) {
			if (_initialFile.isDirectory()) {
				dlg.setDirectory(_initialFile.getAbsolutePath());
			} else {
				File parent = _initialFile.getAbsoluteFile().getParentFile();
				if (null != parent)
					dlg.setDirectory(parent.getAbsolutePath());
				dlg.setFile(_initialFile.getName());
			}
		}
		if (!_filters.isEmpty())
			dlg.setFilenameFilter((dir, name) -> acceptsAny(new File(dir, name)));
		dlg.setMultipleMode(_multiSelection);

		dlg.setVisible(true);

		File[] files = dlg.getFiles();
		dlg.dispose();
		_selected = null == files ? new File[0] : files;
		return _selected.length > 0;
	}

	private boolean acceptsAny(File file) {
		for (FileFilter filter : _filters) {
			if (filter instanceof FileFilterForExtension && ((FileFilterForExtension) filter).getExtension().contains("*"))
				return true;
			if (filter.accept(file))
				return true;
		}
		return false;
	}

	/**
	 * The first file picked; null when none was.
	 */
	public File getSelectedFile() {
		return _selected.length > 0 ? _selected[0] : null;
	}

	protected File[] selectedFiles() {
		return _selected.clone();
	}
}
