// Stand-in for com.teamdev.jxbrowser.browser.internal.callback.UpdateSurfaceCallback of a
// commercial embedded browser engine, which no registry serves.
package com.teamdev.jxbrowser.browser.internal.callback;

import com.teamdev.jxbrowser.browser.internal.rpc.UpdateSurface;

@FunctionalInterface
public interface UpdateSurfaceCallback
{
    UpdateSurface.Response on(UpdateSurface.Request request);
}
