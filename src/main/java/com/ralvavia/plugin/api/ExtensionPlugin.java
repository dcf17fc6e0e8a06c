package com.ralvavia.plugin.api;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * A small tool shown in the extensions gump. The host opens it with the state it saved last time
 * and keeps the state it hands back when closed.
 */
public interface ExtensionPlugin {

	String getPluginName();

	/**
	 * @param state the bytes returned by the last closeExtension, or null
	 */
	void openExtension(ExtensionServices services, byte[] state);

	/**
	 * @return the state to keep, or null to keep none
	 */
	byte[] closeExtension();

	JComponent buildExtensionContent();

	/**
	 * @return items for the gump's context menu (null entries become separators), or null
	 */
	List<JMenuItem> buildExtensionContextMenu();
}
