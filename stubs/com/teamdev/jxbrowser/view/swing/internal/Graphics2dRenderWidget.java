// Stand-in for com.teamdev.jxbrowser.view.swing.internal.Graphics2dRenderWidget of a commercial embedded browser
// engine, which no registry serves: the engine's off-screen rendering widget; like every widget of the
// stand-in it shows the browser's WebView in a JFXPanel.
package com.teamdev.jxbrowser.view.swing.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;

public final class Graphics2dRenderWidget extends FxPanelWidget
{
    public Graphics2dRenderWidget(BrowserWidget widget)
    {
        super(widget);
    }
}
