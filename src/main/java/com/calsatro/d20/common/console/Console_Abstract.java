package com.calsatro.d20.common.console;

import com.lorbenix.jadvanced.mvc.AbstractMVC;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A console: a tool panel shown as a section of a gump (libraries, game tools, options, a
 * creature's console). The gump activates it when shown, deactivates it when another section
 * takes its place, and reaps it when it is closed for good.
 */
public abstract class Console_Abstract extends AbstractMVC {
	private boolean _viewBuilt = false;

	/**
	 * The console's title.
	 */
	public abstract String getName();

	/**
	 * Releases what the console holds once it is closed for good.
	 */
	public abstract void reap();

	@Override
	public JComponent buildView() {
		JComponent view = super.buildView();
		_viewBuilt = true;
		return view;
	}

	/**
	 * Whether the view has been built and can be shown or updated.
	 */
	public boolean isViewValid() {
		return _viewBuilt;
	}

	public void activate() {
	}

	public void deactivate() {
	}

	/**
	 * Reloads what the console shows from the model.
	 */
	public void refresh() {
	}

	public Icon defineStartMenuIcon() {
		return null;
	}

	public JComponent declareInitialFocus() {
		return null;
	}

	/**
	 * Whether the other console shows the same thing, so only one of them needs to be open.
	 */
	public boolean matches(Console_Abstract otherConsole) {
		return null != otherConsole && getClass().equals(otherConsole.getClass());
	}
}
