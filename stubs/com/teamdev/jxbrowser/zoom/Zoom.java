// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: zooming of the page by the user (WebView has none to turn off).
package com.teamdev.jxbrowser.zoom;

public final class Zoom
{
    private volatile boolean _enabled = true;

    public void disable()
    {
        _enabled = false;
    }
}
