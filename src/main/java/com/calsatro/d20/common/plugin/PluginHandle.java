/*
 * Names a plugin by its byte key and class name rather than holding the instance, so the stored
 * order can be saved and matched again to newly loaded plugins. asSortedList walks an order of
 * handles and pairs each one with a loaded plugin of the same key and class.
 */
package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class PluginHandle {
	private static final Logger Log = Logger.getLogger(PluginHandle.class);

	private String _byteKey;
	private String _classname;

	public PluginHandle(final String byteKey, final Plugin<?> plugin) {
		_byteKey = byteKey;
		_classname = plugin.getClass().getName();
	}

	/**
	 * Works on LinkedList copies so that matched plugins can be removed without changing the
	 * caller's lists. Each handle takes the first plugin of its class and removes it, so two
	 * handles never claim the same instance. Loaded plugins with no handle are left out of the
	 * result, and handles with no match are skipped with a warning.
	 */
	static List<InstalledPlugin> asSortedList(final Map<String, List<Plugin<?>>> plugins, final List<PluginHandle> order) {

		Map<String, List<Plugin<?>>> copy = new HashMap<String, List<Plugin<?>>>();

		for (Map.Entry<String, List<Plugin<?>>> entry : plugins.entrySet())
			copy.put(entry.getKey(), new LinkedList<Plugin<?>>(entry.getValue()));

		ArrayList<InstalledPlugin> ordered = new ArrayList<InstalledPlugin>();

		for (PluginHandle handle : order) {
			String byteKey = handle.getByteKey();

			List<Plugin<?>> pluginsForByteKey = copy.get(byteKey);
			if (null == pluginsForByteKey) {
				Log.warn("No plugins for byteKey: " + byteKey);
				continue;
			}

			String classname = handle.getClassname();

			Plugin<?> hit = null;
			for (Iterator<Plugin<?>> i = pluginsForByteKey.iterator(); i.hasNext();) {
				Plugin<?> candidate = i.next();

				if (classname.equals(candidate.getClass().getName())) {
					Log.debug("Hit for byteKey: " + byteKey + ", classname: " + classname);
					hit = candidate;
					i.remove();
					break;
				}
			}

			if (null != hit) {

				// Dropping an emptied key sends any later handle for that key down the "No
				// plugins" path.
				if (pluginsForByteKey.isEmpty())
					copy.remove(byteKey);

				ordered.add(new InstalledPlugin(byteKey, hit));
			} else {
				Log.warn("No hit for byteKey: " + byteKey + ", classname: " + classname);
				continue;
			}
		}

		return ordered;
	}

	/**
	 * Leaves _classname null as well, so both fields must be set before asSortedList uses the
	 * handle.
	 */
	@Deprecated
	public PluginHandle() {
		// for serialization
		_byteKey = null;
	}

	public String getByteKey() {
		return _byteKey;
	}

	@Deprecated
	public void setByteKey(String byteKey) {
		_byteKey = byteKey;
	}

	public String getClassname() {
		return _classname;
	}

	@Deprecated
	public void setClassname(String classname) {
		_classname = classname;
	}
}
