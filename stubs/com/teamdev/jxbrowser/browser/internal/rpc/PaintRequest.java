// Stand-in for com.teamdev.jxbrowser.browser.internal.rpc.PaintRequest of a commercial embedded
// browser engine, which no registry serves: the engine painted the dirty part of a view into the
// shared memory with the given id.
package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.ui.Size;

public final class PaintRequest
{
    private final Size _viewSize;
    private final Rect _dirtyRect;
    private final long _memoryId;
    private final double _scaleFactor;

    public PaintRequest(Size viewSize, Rect dirtyRect, long memoryId, double scaleFactor)
    {
        _viewSize = viewSize;
        _dirtyRect = dirtyRect;
        _memoryId = memoryId;
        _scaleFactor = scaleFactor;
    }

    public Size getViewSize()
    {
        return _viewSize;
    }

    public Rect getDirtyRect()
    {
        return _dirtyRect;
    }

    public long getMemoryId()
    {
        return _memoryId;
    }

    public double getScaleFactor()
    {
        return _scaleFactor;
    }
}
