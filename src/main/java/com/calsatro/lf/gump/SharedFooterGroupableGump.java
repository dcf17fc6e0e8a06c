package com.calsatro.lf.gump;

import javax.swing.JComponent;

/**
 * A groupable gump whose frame shows a footer under the content, shared by the whole group.
 */
public interface SharedFooterGroupableGump extends GroupableGump {

	JComponent defineSharedFooter();
}
