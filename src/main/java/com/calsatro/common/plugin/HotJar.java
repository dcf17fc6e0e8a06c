package com.calsatro.common.plugin;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A plug-in jar that can be reloaded. Its manifest names the Factory classes in the main
 * attribute Factory-Classes (separated by spaces or commas); load builds a fresh class loader and
 * creates one instance of each.
 */
abstract class HotJar<P>
{
	private static final Log logger = LogFactory.getLog(HotJar.class);

	static final Attributes.Name FACTORY_CLASSES = new Attributes.Name("Factory-Classes");

	private ClassLoader _classLoader;
	private final List<Factory<P>> _factories = new ArrayList<Factory<P>>();

	protected abstract String getName();

	protected abstract Manifest loadManifest() throws Exception;

	protected abstract ClassLoader buildClassLoader() throws Exception;

	/** True if the jar was (re)loaded. */
	abstract boolean checkForReload();

	@SuppressWarnings("unchecked")
	protected final void load() throws Exception
	{
		clear();

		final Manifest manifest = loadManifest();
		final String classNames = (manifest == null) ? null : manifest.getMainAttributes().getValue(FACTORY_CLASSES);
		if (classNames == null)
		{
			logger.warn("No " + FACTORY_CLASSES + " in the manifest of plug-in jar: " + getName());
			return;
		}

		final ClassLoader loader = buildClassLoader();
		// Kept at once, so the clear() that follows a failed load releases it.
		_classLoader = loader;
		final List<Factory<P>> factories = new ArrayList<Factory<P>>();
		for (StringTokenizer tok = new StringTokenizer(classNames, " ,\t"); tok.hasMoreTokens();)
		{
			final String className = tok.nextToken();
			final Class<?> cls = Class.forName(className, true, loader);
			factories.add((Factory<P>) cls.getDeclaredConstructor().newInstance());
		}

		_factories.addAll(factories);
	}

	/** Forgets the factories and releases the class loader. */
	protected final void clear()
	{
		_factories.clear();
		final ClassLoader loader = _classLoader;
		_classLoader = null;
		if (loader instanceof Closeable)
		{
			try
			{
				((Closeable) loader).close();
			}
			catch (Exception ex)
			{
				logger.warn("Error closing class loader of plug-in jar: " + getName(), ex);
			}
		}
	}

	final int numFactories()
	{
		return _factories.size();
	}

	final List<Factory<P>> getFactories()
	{
		return _factories;
	}
}
