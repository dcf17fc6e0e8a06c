// Stand-in for com.teamdev.jxbrowser.net.proxy.UrlProxyConfig of a commercial embedded browser
// engine, which no registry serves. Proxy settings read from a script at the URL.
package com.teamdev.jxbrowser.net.proxy;

public final class UrlProxyConfig extends ProxyConfig
{
    private final String _url;

    private UrlProxyConfig(String url)
    {
        _url = url;
    }

    public static UrlProxyConfig newInstance(String url)
    {
        return new UrlProxyConfig(url);
    }
}
