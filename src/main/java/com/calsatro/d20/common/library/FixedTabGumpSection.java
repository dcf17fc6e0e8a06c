/*
 * Wraps a console as a tab section: the content is the console's view, built first whenever the
 * console reports it invalid. Title, activation, refresh and the start-menu icon all come from the
 * console, while the stored name is used only to build the tab's toggle button.
 */
package com.calsatro.d20.common.library;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.console.Console_Abstract;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public final class FixedTabGumpSection {

	private final Console_Abstract _console;
	private final String _name;

	public FixedTabGumpSection(Console_Abstract console, String name) {
		_console = console;
		_name = name;
	}

	public JComponent accessContent() {
		// Rebuilding here means the first request, or any request after the view goes invalid,
		// still returns a usable view.
		if (!_console.isViewValid())
			_console.buildView();
		return _console.getView();
	}

	public Console_Abstract accessConsole() {
		return _console;
	}

	public String defineTitle() {
		return _console.getName();
	}

	public JToggleButton buildButton(Action action) {
		return LAF.ToggleButton.png(_name, action);
	}

	public void activate() {
		_console.activate();
	}

	public void deactivate() {
		_console.deactivate();
	}

	public void refresh() {
		_console.refresh();
	}

	public Icon defineStartMenuIcon() {
		return _console.defineStartMenuIcon();
	}
}
