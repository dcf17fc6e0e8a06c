/*
 * Accepts a path only if it is a directory; all other paths are rejected.
 */
package com.calsatro.common.util;

import java.io.File;
import java.io.FileFilter;

public class FileFilterForOnlyDirectories implements FileFilter
{
	public boolean accept(File pathname)
	{
		if (pathname.isDirectory())
			return true;
		
		return false;
	}
}
