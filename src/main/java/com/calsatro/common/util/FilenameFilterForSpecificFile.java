/*
 * Accepts an entry only when its name exactly equals the desired filename; the directory argument
 * is not consulted.
 */
package com.calsatro.common.util;

import java.io.File;
import java.io.FilenameFilter;

public class FilenameFilterForSpecificFile implements FilenameFilter {

	private String _desiredFilename;
	
	public FilenameFilterForSpecificFile(String desiredFilename) {
		_desiredFilename = desiredFilename;
	}

	@Override
	public boolean accept(File dir, String name) {

		return name.equals(_desiredFilename);
	}

}
