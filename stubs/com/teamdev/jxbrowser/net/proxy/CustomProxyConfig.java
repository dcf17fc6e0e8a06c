// Stand-in for com.teamdev.jxbrowser.net.proxy.CustomProxyConfig of a commercial embedded browser
// engine, which no registry serves. Proxy rules, and the hosts they do not apply to.
package com.teamdev.jxbrowser.net.proxy;

public final class CustomProxyConfig extends ProxyConfig
{
    private final String _rules;
    private final String _exceptions;

    private CustomProxyConfig(String rules, String exceptions)
    {
        _rules = rules;
        _exceptions = exceptions;
    }

    public static CustomProxyConfig newInstance(String rules, String exceptions)
    {
        return new CustomProxyConfig(rules, exceptions);
    }
}
