package com.ralvavia.plugin.api;

/**
 * What the host offers an extension while it is open.
 */
public interface ExtensionServices {

	/** Lays the extension's content out again after it changed size. */
	void pack();
}
