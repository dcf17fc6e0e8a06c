// Stand-in for com.teamdev.jxbrowser.view.swing.internal.WindowedWidget of a commercial embedded browser
// engine, which no registry serves: the engine's windowed (heavyweight) widget; like every widget of the
// stand-in it shows the browser's WebView in a JFXPanel.
package com.teamdev.jxbrowser.view.swing.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;

public final class WindowedWidget extends FxPanelWidget
{
    public WindowedWidget(BrowserWidget widget)
    {
        super(widget);
    }
}
