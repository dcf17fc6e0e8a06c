// Stand-in for com.teamdev.jxbrowser.view.internal.mac.NsView of a commercial embedded browser
// engine, which no registry serves. The engine's native macOS view; the stand-in draws with a
// WebView instead, so this plain stand-in only keeps the state it is given.
package com.teamdev.jxbrowser.view.internal.mac;

import com.teamdev.jxbrowser.ui.Rect;

public final class NsView
{
    private long _windowId;
    private Rect _bounds;
    private boolean _shown;

    public void show(long windowId, Rect bounds)
    {
        _windowId = windowId;
        _bounds = bounds;
        _shown = true;
    }

    public void hide()
    {
        _shown = false;
    }

    public void updateBounds(Rect bounds)
    {
        _bounds = bounds;
    }

    public void updateSurface(long surfaceId, double scaleFactor)
    {
    }

    public void setNsViewLayer(long contextId, double scaleFactor)
    {
    }

    public void close()
    {
        _shown = false;
    }
}
