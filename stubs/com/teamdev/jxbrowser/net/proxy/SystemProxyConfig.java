// Stand-in for com.teamdev.jxbrowser.net.proxy.SystemProxyConfig of a commercial embedded browser
// engine, which no registry serves.
package com.teamdev.jxbrowser.net.proxy;

public final class SystemProxyConfig extends ProxyConfig
{
    private SystemProxyConfig()
    {
    }

    public static SystemProxyConfig newInstance()
    {
        return new SystemProxyConfig();
    }
}
