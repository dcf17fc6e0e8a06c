// Stand-in for com.teamdev.jxbrowser.browser.internal.callback.UpdateLayerCallback of a commercial
// embedded browser engine, which no registry serves.
package com.teamdev.jxbrowser.browser.internal.callback;

import com.teamdev.jxbrowser.browser.internal.rpc.UpdateLayer;

@FunctionalInterface
public interface UpdateLayerCallback
{
    UpdateLayer.Response on(UpdateLayer.Request request);
}
