/*
 * Keeps a key-to-path map that is loaded from one properties file when constructed and written
 * back to that file after every accepted change. A failed read or write is only logged as a
 * warning, and the map in memory stays in use.
 */
package com.lorbenix.common.util;

import com.calsatro.common.FileLibrary;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Remembers the last path used for each purpose (key), kept in a properties file.
 */
public class FilePathMemory
{
	private static final Logger lg = Logger.getLogger(FilePathMemory.class);

	private final File _file;
	private final Properties _paths = new Properties();

	public FilePathMemory(File file)
	{
		_file = file;
		try
		{
			// Only a RuntimeException from loading is caught, so a failed read still leaves a
			// usable object.
			FileLibrary.loadProperties(_paths, file);
		}
		catch (RuntimeException re)
		{
			lg.warn("Unable to read path memory: " + file.getAbsolutePath(), re);
		}
	}

	/** The remembered path, or null if none. */
	public synchronized String getPath(String key)
	{
		return (key == null) ? null : _paths.getProperty(key);
	}

	public synchronized void setPath(String key, String path)
	{
		// Properties rejects null keys and values, so such calls are silently dropped instead of
		// throwing.
		if (key == null || path == null)
			return;
		_paths.setProperty(key, path);
		try
		{
			// A write failure is logged and the new path stays in memory for the rest of the run.
			FileLibrary.storeProperties(_paths, _file, "Remembered file paths");
		}
		catch (IOException ioe)
		{
			lg.warn("Unable to store path memory: " + _file.getAbsolutePath(), ioe);
		}
	}
}
