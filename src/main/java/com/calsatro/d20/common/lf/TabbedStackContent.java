package com.calsatro.d20.common.lf;

import javax.swing.JComponent;

/**
 * One named page of a TabbedStackView: its content, built on first use, and optional command
 * buttons shown beside its name.
 */
public abstract class TabbedStackContent {
	private JComponent _content;

	public abstract String getName();

	protected abstract JComponent buildContent();

	/**
	 * Null for none.
	 */
	public JComponent[] buildCommands() {
		return null;
	}

	public JComponent accessContent() {
		if (null == _content)
			_content = buildContent();
		return _content;
	}
}
