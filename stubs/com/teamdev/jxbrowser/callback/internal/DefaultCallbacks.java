// Stand-in for com.teamdev.jxbrowser.callback.internal.DefaultCallbacks of a commercial embedded
// browser engine, which no registry serves. A set of default callbacks a view registers while it
// shows a browser; the stand-in has none, so registering only records the state.
package com.teamdev.jxbrowser.callback.internal;

public class DefaultCallbacks<C>
{
    private volatile boolean _registered = false;

    public void register()
    {
        _registered = true;
    }

    public void unregister()
    {
        _registered = false;
    }
}
