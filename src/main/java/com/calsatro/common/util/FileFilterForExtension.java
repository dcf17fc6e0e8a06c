/*
 * Filters files by a single extension for both Swing file choosers and java.io file listing, and
 * adds, removes or labels that extension on names. Directories always pass, so a chooser can still
 * navigate.
 */
package com.calsatro.common.util;

import com.calsatro.common.FileLibrary;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterForExtension
	extends FileFilter
	implements java.io.FileFilter
{
	private String _extension;
	private String _description;

	public FileFilterForExtension(String extension, String description)
	{
		_extension = extension;
		_description = description;
	}

	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;

		String extension = FileLibrary.getExtension(f);
		// The comparison ignores case here, whereas ensureExtension and removeExtension compare
		// with case.
		if ((extension != null) && (extension.equalsIgnoreCase(_extension)))
			return true;

		return false;
	}

	public String getExtension()
	{
		return _extension;
	}

	public String getDescription()
	{
		// For example, "Text files" with extension "txt" gives "Text files (.txt)".
		return _description + " (." + _extension + ")";
	}
	
	
	public String appendExtension(String label)
	{
		return label + "." + _extension;
	}

	public File ensureExtension(File file)
	{
		String extension = FileLibrary.getExtension(file);

		if(extension!=null && extension.equals(_extension))
			return file;
		
		// Appends to the absolute path, so a relative file is returned as absolute.
		return new File(file.getAbsolutePath().concat(".").concat(_extension));
	}

	public String removeExtension(String filename)
	{
		String extension = "."+_extension;
		// With extension "csv", "report.csv" becomes "report"; any other name is returned
		// unchanged.
		if(filename.endsWith(extension))
			return filename.substring(0, filename.length()-extension.length());
		
		return filename;
	}
	

}
