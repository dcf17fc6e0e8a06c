package com.calsatro.lf.windows;

import javax.swing.filechooser.FileFilter;

/**
 * A file dialog that offers the user a choice of file filters.
 */
public interface HasChoosableFilter {

	void addChoosableFileFilter(FileFilter filter);
}
