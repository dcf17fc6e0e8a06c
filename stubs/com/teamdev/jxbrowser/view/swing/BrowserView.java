// Stand-in for com.teamdev.jxbrowser.view.swing.BrowserView of a commercial embedded browser
// engine, which no registry serves. A Swing component that shows the browser's WebView (through a
// JFXPanel), filling it.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.view.swing.internal.Graphics2dRenderWidget;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public final class BrowserView extends JPanel
{
    private final Browser _browser;

    private BrowserView(Browser browser)
    {
        super(new BorderLayout());
        _browser = browser;
        setOpaque(false);
        if (browser instanceof BrowserImpl)
        {
            add(new Graphics2dRenderWidget(((BrowserImpl) browser).widget()).asComponent(), BorderLayout.CENTER);
        }
    }

    public static BrowserView newInstance(Browser browser)
    {
        return new BrowserView(browser);
    }

    public Browser getBrowser()
    {
        return _browser;
    }
}
