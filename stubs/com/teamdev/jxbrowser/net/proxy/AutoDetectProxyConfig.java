// Stand-in for com.teamdev.jxbrowser.net.proxy.AutoDetectProxyConfig of a commercial embedded browser
// engine, which no registry serves.
package com.teamdev.jxbrowser.net.proxy;

public final class AutoDetectProxyConfig extends ProxyConfig
{
    private AutoDetectProxyConfig()
    {
    }

    public static AutoDetectProxyConfig newInstance()
    {
        return new AutoDetectProxyConfig();
    }
}
