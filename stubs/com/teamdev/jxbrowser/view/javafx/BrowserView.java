// Stand-in for com.teamdev.jxbrowser.view.javafx.BrowserView of a commercial embedded browser
// engine, which no registry serves. A JavaFX node that shows the browser's WebView, filling it.
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.internal.Fx;

import javafx.scene.layout.StackPane;

public final class BrowserView extends StackPane
{
    private final Browser _browser;

    private BrowserView(Browser browser)
    {
        _browser = browser;
        if (browser instanceof BrowserImpl)
        {
            getChildren().add(((BrowserImpl) browser).webView());
        }
    }

    public static BrowserView newInstance(Browser browser)
    {
        return Fx.call(() -> new BrowserView(browser));
    }

    public Browser getBrowser()
    {
        return _browser;
    }
}
