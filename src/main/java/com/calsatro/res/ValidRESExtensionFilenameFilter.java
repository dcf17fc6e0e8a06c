/*
 * Accepts file names that end in one of the listed image extensions.
 */
package com.calsatro.res;

import java.io.File;
import java.io.FilenameFilter;

public final class ValidRESExtensionFilenameFilter implements FilenameFilter {
	public static final String[] VALID_EXT= new String[]  {
		"png",
		"gif",
		"jpg",
		"jpeg",
		"tif",
		"tiff"
	};

	public static boolean hasImageExtension(final File file) {
		return hasImageExtension(file.getName());
	}

	/**
	 * Matches a bare suffix, case-sensitively and without the dot: "a.png" and "apng" pass,
	 * "a.PNG" does not.
	 */
	public static boolean hasImageExtension(final String name) {
		for(String ext: VALID_EXT) {
			if(name.endsWith(ext)) return true;
		}
		return false;
	}

	@Override
	public boolean accept(File dir, String name) {
		return hasImageExtension(name);
	}
}
