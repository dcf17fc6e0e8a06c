/*
 * Hands TabbedStackContent a fixed name, content and optional commands, and returns the same
 * stored objects on every build call.
 */
package com.calsatro.d20.common.lf;

import javax.swing.JComponent;

/**
 * A page made from a ready content and commands.
 */
public class BasicTabbedStackContent extends TabbedStackContent {
	private final String _name;
	private final JComponent _content;
	private final JComponent[] _commands;

	public BasicTabbedStackContent(String name, JComponent content) {
		// The commands default to null, and buildCommands returns that null as it is.
		this(name, content, null);
	}

	public BasicTabbedStackContent(String name, JComponent content, JComponent[] commands) {
		_name = name;
		_content = content;
		_commands = commands;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	protected JComponent buildContent() {
		return _content;
	}

	@Override
	public JComponent[] buildCommands() {
		return _commands;
	}
}
