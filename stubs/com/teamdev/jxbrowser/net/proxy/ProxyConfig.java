// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: the common type of the proxy settings.
package com.teamdev.jxbrowser.net.proxy;

public abstract class ProxyConfig
{
}
