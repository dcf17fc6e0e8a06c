/*
 * Accepts only non-directory paths, optionally limited to one extension as FileLibrary reports it.
 */
package com.calsatro.common.util;

import com.calsatro.common.FileLibrary;

import java.io.File;
import java.io.FileFilter;

public class FileFilterForOnlyFiles implements FileFilter
{
  private String _extension;

  public FileFilterForOnlyFiles()
  {
    this(null);
  }

  public FileFilterForOnlyFiles(String extension)
  {
    _extension = extension;
  }

  public boolean accept(File pathname)
  {
    if (pathname.isDirectory())
      return false;

    // A null extension, which the no-argument constructor sets, accepts every non-directory.
    if (_extension == null)
      return true;

    return _extension.equals(FileLibrary.getExtension(pathname));
  }
}
