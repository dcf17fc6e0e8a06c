// Stand-in for com.teamdev.jxbrowser.browser.internal.BrowserWidget of a commercial embedded browser
// engine, which no registry serves. The part of a browser that a rendering widget draws: here the
// browser's WebView, plus the native hooks of the engine, which the stand-in never calls.
package com.teamdev.jxbrowser.browser.internal;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.callback.internal.Callbacks;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;

import javafx.scene.web.WebView;

public final class BrowserWidget
{
    private final BrowserImpl _browser;
    private final Callbacks _callbacks = new Callbacks();
    private volatile long _attachedTo = 0L;

    BrowserWidget(BrowserImpl browser)
    {
        _browser = browser;
    }

    public Browser browser()
    {
        return _browser;
    }

    public WebView webView()
    {
        return _browser.webView();
    }

    public <E> Subscription on(Class<E> eventClass, Observer<E> observer)
    {
        return _browser.on(eventClass, observer);
    }

    public <C> C set(Class<C> type, C callback)
    {
        return _callbacks.set(type, callback);
    }

    /**
     * Attaches the widget to the native view with the given id (0 for none).
     */
    public void attach(long nativeViewId)
    {
        _attachedTo = nativeViewId;
    }
}
