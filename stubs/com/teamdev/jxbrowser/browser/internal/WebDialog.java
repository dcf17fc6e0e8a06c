// Stand-in for com.teamdev.jxbrowser.browser.internal.WebDialog of a commercial embedded browser
// engine, which no registry serves. A pop-up of a page (a select list, say) that the engine paints
// apart from the page; WebView draws those itself, so the stand-in never creates one.
package com.teamdev.jxbrowser.browser.internal;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.callback.internal.Callbacks;

public final class WebDialog
{
    private final Browser _browser;
    private final long _id;
    private final Callbacks _callbacks = new Callbacks();

    public WebDialog(Browser browser, long id)
    {
        _browser = browser;
        _id = id;
    }

    public <C> C set(Class<C> type, C callback)
    {
        return _callbacks.set(type, callback);
    }

    public void remove(Class<?> type)
    {
        _callbacks.remove(type);
    }
}
