// Stand-in for com.teamdev.jxbrowser.view.swing.DragAndDrop of a commercial embedded browser
// engine, which no registry serves.
package com.teamdev.jxbrowser.view.swing;

public interface DragAndDrop
{
    void enable();

    void disable();

    boolean isEnabled();
}
