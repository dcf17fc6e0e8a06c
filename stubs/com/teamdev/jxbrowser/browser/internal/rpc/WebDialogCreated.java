// Stand-in for com.teamdev.jxbrowser.browser.internal.rpc.WebDialogCreated of a commercial embedded
// browser engine, which no registry serves: the engine opened a web dialog.
package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.ui.Rect;

public final class WebDialogCreated
{
    private final long _webDialogId;
    private final Rect _initialBounds;

    public WebDialogCreated(long webDialogId, Rect initialBounds)
    {
        _webDialogId = webDialogId;
        _initialBounds = initialBounds;
    }

    public long getWebDialogId()
    {
        return _webDialogId;
    }

    public Rect getInitialBounds()
    {
        return _initialBounds;
    }
}
