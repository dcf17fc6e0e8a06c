package com.calsatro.d20.common.extensions;

import com.calsatro.d20.common.AbstractApp;
import com.ralvavia.plugin.api.ExtensionPlugin;
import com.ralvavia.plugin.api.ExtensionServices;

import javax.swing.SwingUtilities;

/**
 * What the extensions gump offers to one extension.
 */
final class ExtensionServicesImpl implements ExtensionServices {

	private final ExtensionsGump _gump;
	private final ExtensionPlugin _ext;

	ExtensionServicesImpl(AbstractApp<?> app, ExtensionsGump gump, ExtensionPlugin ext) {
		// Nothing of the app is offered to extensions yet.
		_gump = gump;
		_ext = ext;
	}

	@Override
	public void pack() {
		// The gump's content is Swing, so the relayout runs on the event thread.
		if (SwingUtilities.isEventDispatchThread())
			_gump.pack(_ext);
		else
			SwingUtilities.invokeLater(() -> _gump.pack(_ext));
	}
}
