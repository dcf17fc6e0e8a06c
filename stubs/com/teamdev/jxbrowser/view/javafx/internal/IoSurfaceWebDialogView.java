// Stand-in for com.teamdev.jxbrowser.view.javafx.internal.IoSurfaceWebDialogView of a commercial
// embedded browser engine, which no registry serves. A web dialog shown through a native macOS
// view; plain stand-in, as the stand-in engine opens no web dialogs.
package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.browser.internal.WebDialog;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.view.internal.mac.NsView;

final class IoSurfaceWebDialogView
{
    private final IoSurfaceRenderWidget _owner;
    private final WebDialog _dialog;
    private final NsView _nsView = new NsView();

    IoSurfaceWebDialogView(IoSurfaceRenderWidget owner, WebDialog dialog)
    {
        _owner = owner;
        _dialog = dialog;
    }

    void show(long windowId, Rect bounds)
    {
        _nsView.show(windowId, bounds);
    }
}
