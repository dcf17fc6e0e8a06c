// Stand-in for com.teamdev.jxbrowser.view.javafx.internal.OffScreenRenderWidget of a commercial
// embedded browser engine, which no registry serves. A JavaFX node that, while shown, holds the
// browser's WebView and fills it. The native window the real engine draws into is not known to
// the stand-in, so window stays null and subclasses skip their native parts.
package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.ui.Point;

import javafx.scene.layout.Region;
import javafx.stage.Window;

public class OffScreenRenderWidget extends Region
{
    protected NativeWindow window = null;

    private final BrowserWidget _widget;
    private boolean _shown = false;

    public OffScreenRenderWidget(BrowserWidget widget)
    {
        _widget = widget;
        layoutBoundsProperty().addListener((obs, old, neo) ->
        {
            if (_shown || alwaysTrackSize())
            {
                notifyBoundsUpdated();
            }
        });
    }

    protected final BrowserWidget widget()
    {
        return _widget;
    }

    protected boolean isBrowserWidgetShown()
    {
        return _shown;
    }

    protected void show()
    {
        _shown = true;
        getChildren().setAll(_widget.webView());
    }

    protected void hide()
    {
        _shown = false;
        getChildren().clear();
    }

    protected void close()
    {
        hide();
    }

    /**
     * Whether bounds changes are reported while the widget is hidden, too.
     */
    protected boolean alwaysTrackSize()
    {
        return false;
    }

    protected void notifyBoundsUpdated()
    {
    }

    /**
     * The point in the window's content; no JFXPanel offset applies to a stand-alone window.
     */
    protected Point adjustForFxPanel(Window fxWindow, Point inWindow)
    {
        return inWindow;
    }

    @Override
    protected void layoutChildren()
    {
        if (_shown)
        {
            layoutInArea(_widget.webView(), 0, 0, getWidth(), getHeight(), 0,
                javafx.geometry.HPos.CENTER, javafx.geometry.VPos.CENTER);
        }
    }
}
