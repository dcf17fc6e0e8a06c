/*
 * Immutable value holding a plug-in's name, version and creator: the constructor sets all three
 * strings once, and the getters only read them back.
 */
package com.ralvavia.plugin;

import java.io.Serializable;

/**
 * Describes a plug-in to the user.
 */
public final class PluginAbout implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _name;
	private final String _version;
	private final String _creator;

	public PluginAbout(String name, String version, String creator) {
		_name = name;
		_version = version;
		_creator = creator;
	}

	public String getName() {
		return _name;
	}

	public String getVersion() {
		return _version;
	}

	public String getCreator() {
		return _creator;
	}
}
