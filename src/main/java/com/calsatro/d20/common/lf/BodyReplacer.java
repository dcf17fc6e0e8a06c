package com.calsatro.d20.common.lf;

import javax.swing.JComponent;

/**
 * Something that can stand in for the body of a CanReplaceBody for a while.
 */
public interface BodyReplacer {
	/**
	 * The body to show; a component that is its own body needs no more.
	 */
	default JComponent provideContent() {
		return (JComponent) this;
	}
}
