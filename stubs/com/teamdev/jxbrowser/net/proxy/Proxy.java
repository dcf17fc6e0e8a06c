// Stand-in for com.teamdev.jxbrowser.net.proxy.Proxy of a commercial embedded browser engine, which
// no registry serves. Holds the proxy setting; the stand-in's WebView goes through the JVM's own
// proxy selector whatever is set here.
package com.teamdev.jxbrowser.net.proxy;

public final class Proxy
{
    private volatile ProxyConfig _config = AutoDetectProxyConfig.newInstance();

    public void config(ProxyConfig config)
    {
        _config = config;
    }
}
