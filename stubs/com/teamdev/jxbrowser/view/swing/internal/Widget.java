// Stand-in for com.teamdev.jxbrowser.view.swing.internal.Widget of a commercial embedded browser
// engine, which no registry serves: what a Swing view puts on screen for a browser.
package com.teamdev.jxbrowser.view.swing.internal;

import javax.swing.JComponent;

public interface Widget
{
    JComponent asComponent();

    void enableDragAndDrop();

    void disableDragAndDrop();
}
