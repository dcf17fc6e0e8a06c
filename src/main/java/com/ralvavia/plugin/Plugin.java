package com.ralvavia.plugin;

/**
 * A plug-in loaded from a jar at run time. The type parameter names what the plug-in works on.
 */
public interface Plugin<T> {

	/** Name, version and creator, shown in the plug-in library. */
	PluginAbout aboutPlugin();
}
