package com.calsatro.lf.gump;

import javax.swing.JComponent;

/**
 * A groupable gump that asks before its tab is closed.
 */
public interface ConfirmOnCloseGroupableGump extends GroupableGump {

	/**
	 * True when the tab may close.
	 */
	boolean confirmOnClose(JComponent anchor);
}
