/*
 * Reloads a plug-in jar from disk when it changes. checkForReload compares the file's current
 * modification time and length with those saved after the last good load. On a change it runs the
 * base load, which reads the manifest through loadManifest and builds a URLClassLoader over the
 * jar through buildClassLoader.
 */
package com.calsatro.common.plugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A plug-in jar on disk, reloaded whenever its modification time or size changes.
 */
final class HotJarFile<P> extends HotJar<P>
{
	private static final Log logger = LogFactory.getLog(HotJarFile.class);

	private final File _file;
	/**
	 * -1 means no successful load yet, so the first check normally loads the jar.
	 */
	private long _lastModified = -1L;
	private long _length = -1L;

	HotJarFile(File file)
	{
		_file = file;
	}

	@Override
	protected final String getName()
	{
		return _file.getAbsolutePath();
	}

	@Override
	protected final Manifest loadManifest() throws Exception
	{
		JarFile jar = new JarFile(_file);
		try
		{
			return jar.getManifest();
		}
		finally
		{
			// The jar is closed once the manifest is read; classes come later through the separate
			// class loader.
			jar.close();
		}
	}

	@Override
	protected final ClassLoader buildClassLoader() throws Exception
	{
		// The parent is this class's own loader, so plug-ins resolve shared types such as Factory
		// from the host.
		return new URLClassLoader(new URL[] { _file.toURI().toURL() }, HotJarFile.class.getClassLoader());
	}

	@Override
	final boolean checkForReload()
	{
		final long lastModified = _file.lastModified();
		final long length = _file.length();
		if (lastModified == _lastModified && length == _length)
			return false;

		try
		{
			load();
			// Saved only after load succeeds.
			_lastModified = lastModified;
			_length = length;
			return true;
		}
		catch (Exception e)
		{
			// The timestamps stay as they were, so the next scan tries again.
			clear();
			logger.warn("Error reloading jar: " + getName(), e);
			return false;
		}
	}
}
