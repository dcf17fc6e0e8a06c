/*
 * Declares a single method for anything that produces its own component.
 */
package com.calsatro.d20.common.lf;

import javax.swing.JComponent;

public interface BuildsContent {
	JComponent buildContent();
}
