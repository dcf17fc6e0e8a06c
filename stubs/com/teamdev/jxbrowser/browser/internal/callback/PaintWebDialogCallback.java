// Stand-in for com.teamdev.jxbrowser.browser.internal.callback.PaintWebDialogCallback of a
// commercial embedded browser engine, which no registry serves.
package com.teamdev.jxbrowser.browser.internal.callback;

import com.teamdev.jxbrowser.browser.internal.rpc.PaintDialog;

@FunctionalInterface
public interface PaintWebDialogCallback
{
    PaintDialog.Response on(PaintDialog.Request request);
}
