package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;

/**
 * Whether a plug-in is switched on. Kept in the plug-in memory file as a bean; a plug-in starts
 * switched on.
 */
public final class PluginState {
	private boolean _enabled = true;

	/**
	 * The loaded plug-in this state belongs to; not stored.
	 */
	private transient Plugin<?> _plugin;

	public PluginState() {
	}

	void pokePlugin(final Plugin<?> plugin) {
		_plugin = plugin;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(final boolean enabled) {
		_enabled = enabled;
	}
}
