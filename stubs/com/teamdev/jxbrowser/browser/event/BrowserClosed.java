// Stand-in for com.teamdev.jxbrowser.browser.event.BrowserClosed of a commercial embedded browser
// engine, which no registry serves: sent once, when a browser is closed.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.browser.Browser;

public final class BrowserClosed
{
    private final Browser _browser;

    public BrowserClosed(Browser browser)
    {
        _browser = browser;
    }

    public Browser browser()
    {
        return _browser;
    }
}
