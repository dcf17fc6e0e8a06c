// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: a native window a widget is shown in.
package com.teamdev.jxbrowser.view.javafx.internal;

public final class NativeWindow
{
    private final long _nativeId;

    public NativeWindow(long nativeId)
    {
        _nativeId = nativeId;
    }

    public long nativeId()
    {
        return _nativeId;
    }
}
