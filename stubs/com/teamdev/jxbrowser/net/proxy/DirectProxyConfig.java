// Stand-in for com.teamdev.jxbrowser.net.proxy.DirectProxyConfig of a commercial embedded browser
// engine, which no registry serves.
package com.teamdev.jxbrowser.net.proxy;

public final class DirectProxyConfig extends ProxyConfig
{
    private DirectProxyConfig()
    {
    }

    public static DirectProxyConfig newInstance()
    {
        return new DirectProxyConfig();
    }
}
