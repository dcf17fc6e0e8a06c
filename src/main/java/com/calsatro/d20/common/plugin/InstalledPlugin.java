package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;

/**
 * A loaded plug-in together with the key of the stored jar it came from. Two of these are equal
 * when they hold the same plug-in instance from the same jar, so rows can be found again after the
 * list is rebuilt.
 */
public final class InstalledPlugin {
	private final String _byteKey;
	private final Plugin<?> _plugin;

	InstalledPlugin(final String byteKey, final Plugin<?> plugin) {
		_byteKey = byteKey;
		_plugin = plugin;
	}

	public String peekByteKey() {
		return _byteKey;
	}

	public Plugin<?> peekPlugin() {
		return _plugin;
	}

	public PluginState peekState(final PluginLifecycle lifecycle) {
		return lifecycle.peekState(_byteKey, _plugin);
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof InstalledPlugin))
			return false;
		InstalledPlugin other = (InstalledPlugin) o;
		return _plugin == other._plugin && _byteKey.equals(other._byteKey);
	}

	@Override
	public int hashCode() {
		return 31 * _byteKey.hashCode() + System.identityHashCode(_plugin);
	}

	@Override
	public String toString() {
		return _byteKey + ':' + _plugin.getClass().getName();
	}
}
