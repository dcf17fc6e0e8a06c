/*
 * Remembers, across sessions, each installed plugin's state and the display order of all plugins.
 * States are grouped first by byte key, then by the plugin's class name. _order holds one handle
 * per state created through ensureState, and PluginHandle.asSortedList reads it to order the
 * loaded plugins. PluginLifecycle reads and writes the whole object through XML.
 */
package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class InstalledPluginMemory {
	private static final Logger Log = Logger.getLogger(InstalledPluginMemory.class);

	private Map<String, Map<String, PluginState>> _plugins = new HashMap<String, Map<String, PluginState>>();
	private List<PluginHandle> _order = new ArrayList<PluginHandle>();

	/**
	 * Even a plain lookup stores an empty map for an unseen key, so reads can add entries.
	 */
	private Map<String, PluginState> peekPluginsState(final String byteKey) {
		Map<String, PluginState> plugins = _plugins.get(byteKey);
		if (null == plugins) {
			plugins = new HashMap<String, PluginState>();
			_plugins.put(byteKey, plugins);
		}
		return plugins;
	}

	/**
	 * The first sighting of a class under a key adds its state and puts a handle at the front of
	 * _order, so the newest plugin lists first. Later calls only pass the current instance to the
	 * existing state.
	 */
	void ensureState(final String byteKey, final Plugin<?> plugin) {
		Map<String, PluginState> plugins = peekPluginsState(byteKey);
		String classname = plugin.getClass().getName();
		PluginState state = plugins.get(classname);

		if (null == state) {
			Log.info("Establishing state for byteKey: " + byteKey + ", plugin: " + plugin);
			state = new PluginState();
			plugins.put(classname, state);
			_order.add(0, new PluginHandle(byteKey, plugin));
		}

		state.pokePlugin(plugin);
	}

	/**
	 * A state created here gets no handle in _order, so the plugin will not appear in the sorted
	 * list.
	 */
	public PluginState peekState(final String byteKey, final Plugin<?> plugin) {
		Map<String, PluginState> plugins = peekPluginsState(byteKey);
		String classname = plugin.getClass().getName();
		PluginState state = plugins.get(classname);

		if (null == state) {
			Log.warn("No plugin state for byteKey: " + byteKey + ", plugin: " + plugin);
			state = new PluginState();
			plugins.put(classname, state);
		}

		return state;
	}

	/**
	 * Expects keys in ascending iteration order, and an empty map throws. For example, with order
	 * [a,b,c,d] and keys {2,3}, the swaps give [a,c,b,d] and then [a,c,d,b], so the block rises
	 * one place.
	 */
	boolean moveUp(final Map<Integer, InstalledPlugin> plugins) {
		int topIndex = plugins.keySet().iterator().next();
		if (topIndex == 0)
			return false;

		for (Map.Entry<Integer, InstalledPlugin> entry : plugins.entrySet()) {
			int index = entry.getKey();
			PluginHandle temp = _order.get(index - 1);
			_order.set(index - 1, _order.get(index));
			_order.set(index, temp);
		}

		return true;
	}

	/**
	 * Swaps from the highest key down, so each item moves into a slot already cleared. For
	 * example, with [a,b,c,d] and keys {1,2}, the swaps give [a,b,d,c] and then [a,d,b,c]. An
	 * empty key set throws.
	 */
	boolean moveDown(final Map<Integer, InstalledPlugin> plugins) {
		ArrayList<Integer> keys = new ArrayList<Integer>(plugins.keySet());
		int numKeys = keys.size();
		int finalIndex = keys.get(numKeys - 1);
		if (finalIndex == (_order.size() - 1))
			return false;

		for (int i = numKeys; i-- > 0;) {
			int index = keys.get(i);
			PluginHandle temp = _order.get(index + 1);
			_order.set(index + 1, _order.get(index));
			_order.set(index, temp);
		}

		return true;
	}

	@Deprecated
	public Map<String, Map<String, PluginState>> getPlugins() {
		return _plugins;
	}

	@Deprecated
	public void setPlugins(Map<String, Map<String, PluginState>> plugins) {
		_plugins = plugins;
	}

	/**
	 * Returns the live list that the move methods change in place.
	 */
	public List<PluginHandle> getOrder() {
		return _order;
	}

	@Deprecated
	public void setOrder(List<PluginHandle> order) {
		_order = order;
	}
}
