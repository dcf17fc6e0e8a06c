/*
 * Manages the installed plugins: loading them from jar bytes, removing them, ordering them and
 * saving that order. start() must run first, because add, peekState, asList, the move methods and
 * stop all use the memory it reads. add loads plugins through HotFactoryLocator, files them in
 * _plugins by byte key and registers each one with the memory. asList pairs the loaded plugins
 * with the remembered order, and stop writes the memory back to the preference file.
 */
package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.plugin.Factory;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.storedobject.StoredObjectManager;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class PluginLifecycle {
	private static final Logger Log = Logger.getLogger(PluginLifecycle.class);

	private final AbstractApp<?> _app;
	private final Map<String, List<Plugin<?>>> _plugins;
	private InstalledPluginMemory _memory;

	public PluginLifecycle(final AbstractApp<?> app) {
		_app = app;
		_plugins = new HashMap<String, List<Plugin<?>>>();
	}

	public void start() {
		_memory = readMemory();
	}

	/**
	 * A missing file quietly yields an empty memory; any other read failure is logged first and
	 * then also yields an empty memory.
	 */
	private final InstalledPluginMemory readMemory() {
		D20LF.throwIfEventThread();

		InstalledPluginMemory memory;

		try {
			memory = (InstalledPluginMemory) XML.fromXML(_app.getPrefFile_PluginMemory());
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException))
				Log.error("Failed to read Plugin memory", e);

			memory = new InstalledPluginMemory();
		}

		return memory;
	}

	/**
	 * Write failures are logged and not passed to the caller, so stop() never throws because of
	 * them.
	 */
	private void writeMemory(final InstalledPluginMemory memory) {
		try {
			File file = _app.getPrefFile_PluginMemory();
			FileLibrary.ensurePathExists(file);
			XML.toXML(memory, file);
		} catch (Exception e) {
			LoggingManager.severe(AbstractApp.class, "Failed to write Plugin memory", e);
		}
	}

	/**
	 * Replaces any list already held under the same key. ensureState adds an order handle only for
	 * class names it has not seen under that key.
	 */
	public List<Plugin<?>> add(final String byteKey, final byte[] data, final ProgressListener progress) throws IOException, XMLException {

		SwingSafe.throwIfEventThread();

		HotFactoryLocator<Plugin<?>> locator = new HotFactoryLocator<Plugin<?>>(byteKey, data);
		List<Plugin<?>> plugins = locatePlugins(locator);

		_plugins.put(byteKey, plugins);

		for (Plugin<?> plugin : plugins)
			_memory.ensureState(byteKey, plugin);

		return plugins;
	}

	/**
	 * Only the loaded lists and the stored references are removed; the memory keeps its states and
	 * handles, and asSortedList skips handles whose key no longer has loaded plugins.
	 */
	public void remove(final Collection<InstalledPlugin> plugins, final BlockerView blocker) throws UserVisibleException {

		SwingSafe.throwIfEventThread();

		// Would be nice to lock here

		Set<Short> byteKeysToSlay = new HashSet<Short>();
		for (InstalledPlugin plugin : plugins)
			byteKeysToSlay.add(Short.valueOf(plugin.peekByteKey()));

		// The loaded map is keyed by the decimal text of each short.
		for (Short byteKey : byteKeysToSlay)
			_plugins.remove(byteKey.toString());
		// Requires the app to be a DM; any other app type throws ClassCastException here.
		remove(((DM) _app).accessStoredObjManager(), byteKeysToSlay);
	}

	/**
	 * Deletes, in one batch, every stored "plugin" reference whose short ID is in the set. Any
	 * failure is logged and turned into a UserVisibleException carrying only a generic message.
	 */
	public static void remove(final StoredObjectManager store, final Set<Short> refsToRemove) throws UserVisibleException {
		D20LF.throwIfEventThread();

		try {
			ArrayList<StoredPluginReference> refs = store.getReferencesForCategory("plugin");

			List<StoredPluginReference> deadRefsWalking = new ArrayList<StoredPluginReference>(refsToRemove.size());
			for (StoredPluginReference ref : refs)
				if (refsToRemove.contains(ref.accessIDAsShort()))
					deadRefsWalking.add(ref);

			store.batchDeleteAndRemove("plugin", deadRefsWalking);
		} catch (Exception e) {
			final String msg = "Failed to remove";
			Log.warn(msg, e);
			throw new UserVisibleException(msg);
		}
	}

	PluginState peekState(final String byteKey, final Plugin<?> plugin) {
		return _memory.peekState(byteKey, plugin);
	}

	public List<InstalledPlugin> asList() {
		return PluginHandle.asSortedList(_plugins, _memory.getOrder());
	}

	/**
	 * REFACTOR: should happen automatically on shutdown
	 */
	public void stop() {
		writeMemory(_memory);
	}

	public boolean moveUp(final Map<Integer, InstalledPlugin> plugins) {
		return _memory.moveUp(plugins);
	}

	public boolean moveDown(final Map<Integer, InstalledPlugin> plugins) {
		return _memory.moveDown(plugins);
	}

	/**
	 * Rescans the jars before asking for factories. Across all factories only the first plugin of
	 * each class name is kept; later ones with the same class name are logged and dropped. A
	 * failed cast is caught and logged, but the class name is still marked as seen.
	 */
	public static List<Plugin<?>> locatePlugins(final HotFactoryLocator<Plugin<?>> locator) {

		Set<String> classnames = new HashSet<String>();
		List<Plugin<?>> plugins = new ArrayList<Plugin<?>>();

		locator.scanForJarChanges();
		ArrayList<Factory<Plugin<?>>> factories = locator.getFactories();

		for (Factory<Plugin<?>> factory : factories) {

			for (Object uncast : factory.getPlugins()) {

				String classname = uncast.getClass().getName();
				boolean added = classnames.add(classname);
				if (added)
					try {
						plugins.add((Plugin<?>) uncast);
					} catch (Exception e) {
						Log.warn("Failed to add plugin: " + uncast, e);
					}
				else
					Log.warn("Ignoring duplicate plugin: " + classname);
			}
		}

		return plugins;
	}
}
