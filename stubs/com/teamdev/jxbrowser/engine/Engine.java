// Stand-in for com.teamdev.jxbrowser.engine.Engine of a commercial embedded browser engine, which
// no registry serves. Makes browsers backed by a JavaFX WebView; closing the engine closes them.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.internal.BrowserImpl;
import com.teamdev.jxbrowser.net.HttpCache;
import com.teamdev.jxbrowser.net.proxy.Proxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Engine
{
    private final EngineOptions _options;
    private final Proxy _proxy = new Proxy();
    private final HttpCache _httpCache = new HttpCache();
    private final List<Browser> _browsers = new CopyOnWriteArrayList<>();
    private volatile boolean _closed = false;

    private Engine(EngineOptions options)
    {
        _options = options;
    }

    public static Engine newInstance(EngineOptions options)
    {
        // Only builds the object here and starts no engine process, unlike the real
        // Engine.newInstance, which launches its Chromium process before it returns.
        return new Engine(options);
    }

    public EngineOptions options()
    {
        return _options;
    }

    /**
     * @throws IllegalStateException when the engine is closed
     */
    public Browser newBrowser()
    {
        if (_closed)
        {
            throw new IllegalStateException("The engine is closed.");
        }
        BrowserImpl browser = new BrowserImpl(this);
        _browsers.add(browser);
        browser.on(com.teamdev.jxbrowser.browser.event.BrowserClosed.class, event -> _browsers.remove(browser));
        return browser;
    }

    public Proxy proxy()
    {
        return _proxy;
    }

    public HttpCache httpCache()
    {
        return _httpCache;
    }

    public void close()
    {
        _closed = true;
        for (Browser browser : _browsers)
        {
            browser.close();
        }
    }
}
