// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: the browser's sound. WebView has no mute, so the state is only kept.
package com.teamdev.jxbrowser.audio;

public final class Audio
{
    private volatile boolean _muted = false;

    public void mute()
    {
        _muted = true;
    }

    public void unmute()
    {
        _muted = false;
    }
}
