package com.calsatro.d20.common.lf;

import javax.swing.JComponent;

/**
 * Content that names the component to focus when it is shown.
 */
public interface HasFocusRequest {
	JComponent focusRequester();
}
