package com.calsatro.lf.gump;

import javax.swing.JComponent;

/**
 * A groupable gump whose frame shows a panel east of the content, shared by the whole group.
 */
public interface SharedEastPopGroupableGump extends GroupableGump {

	JComponent defineSharedEastPop();
}
