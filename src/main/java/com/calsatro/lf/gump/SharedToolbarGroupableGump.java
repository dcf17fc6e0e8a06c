package com.calsatro.lf.gump;

import javax.swing.JComponent;

/**
 * A groupable gump whose frame shows a toolbar beside the tabs, shared by the whole group.
 */
public interface SharedToolbarGroupableGump extends GroupableGump {

	JComponent defineSharedToolbar();
}
