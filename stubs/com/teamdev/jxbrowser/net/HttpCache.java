// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves. The engine's HTTP cache: WebView keeps no cache the stand-in could
// clear, so clearing has nothing to do.
package com.teamdev.jxbrowser.net;

public final class HttpCache
{
    public void clear()
    {
    }

    /**
     * Runs the callback once the (empty) disk cache is cleared.
     */
    public void clearDiskCache(Runnable whenDone)
    {
        whenDone.run();
    }
}
