/*
 * Renders browser content through a native NsView placed inside the JavaFX window. Surface and
 * layer updates from the browser widget go straight to that view. Its bounds follow the node's
 * position within its window. Each newly created web dialog gets an IoSurfaceWebDialogView, shown
 * on the FX thread against the window's native id. Closing drops the dialog subscription and the
 * native view before the base class cleans up.
 */
package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.browser.internal.WebDialog;
import com.teamdev.jxbrowser.browser.internal.callback.UpdateLayerCallback;
import com.teamdev.jxbrowser.browser.internal.callback.UpdateSurfaceCallback;
import com.teamdev.jxbrowser.browser.internal.rpc.UpdateLayer;
import com.teamdev.jxbrowser.browser.internal.rpc.UpdateSurface;
import com.teamdev.jxbrowser.browser.internal.rpc.WebDialogCreated;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.view.internal.mac.NsView;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.stage.Window;

public final class IoSurfaceRenderWidget extends OffScreenRenderWidget {

    private final NsView nsView = new NsView();
    /**
     * Kept so close can unsubscribe.
     */
    private final Subscription webDialogCreated;

    public IoSurfaceRenderWidget(BrowserWidget widget) {
        super(widget);
        // The dialog view is built on the event thread, but showing waits for the FX thread; if no
        // window exists by then, the dialog is not shown.
        webDialogCreated = widget.on(WebDialogCreated.class, event -> {
            WebDialog webDialog = new WebDialog(widget.browser(), event.getWebDialogId());
            IoSurfaceWebDialogView webDialogView = new IoSurfaceWebDialogView(this, webDialog);
            Platform.runLater(() -> {
                if (window != null) {
                    long nsViewId = window.nativeId();
                    webDialogView.show(nsViewId, event.getInitialBounds());
                }
            });
        });
        // Surface and layer updates forward their ids and scale factor unchanged and always answer
        // with an empty response.
        widget().set(UpdateSurfaceCallback.class, params -> {
            nsView.updateSurface(params.getSurfaceId(), params.getScaleFactor());
            return UpdateSurface.Response.newBuilder().build();
        });
        widget().set(UpdateLayerCallback.class, params -> {
            nsView.setNsViewLayer(params.getContextId(), params.getScaleFactor());
            return UpdateLayer.Response.newBuilder().build();
        });
    }

    @Override
    protected void close() {
        // Unsubscribing first means no new dialog can be created against a native view that is
        // being released.
        webDialogCreated.unsubscribe();
        nsView.close();
        super.close();
    }

    @Override
    protected void show() {
        // Makes show a no-op while the widget is already shown, so the native view is not re-shown
        // and attach is not repeated.
        if (isBrowserWidgetShown()) {
            return;
        }
        super.show();
        if (window != null) {
            Rectangle2D bounds = getBounds();
            Rect rect = Rect.of((int) bounds.getMinX(), (int) bounds.getMinY(),
                                (int) bounds.getWidth(),
                                (int) bounds.getHeight());
            // The native view is placed at the node's window-relative bounds before the widget is
            // attached.
            nsView.show(window.nativeId(), rect);
        }
        widget().attach(0L);
    }

    @Override
    protected void hide() {
        if (!isBrowserWidgetShown()) {
            return;
        }
        // The native view is hidden before the base class hides the widget.
        nsView.hide();
        super.hide();
    }

    @Override
    protected boolean alwaysTrackSize() {
        return true;
    }

    @Override
    protected void notifyBoundsUpdated() {
        // After the base handling, pushes the new window-relative bounds to the native view; the
        // int casts truncate fractional sizes.
        super.notifyBoundsUpdated();
        Rectangle2D bounds = getBounds();
        nsView.updateBounds(Rect.of((int) bounds.getMinX(),
                                    (int) bounds.getMinY(),
                                    (int) bounds.getWidth(),
                                    (int) bounds.getHeight()));
    }

    /**
     * Screen position minus window and scene offsets gives the position in the window: node at
     * screen (500,300), window at (400,200), scene at (0,22) yields (100,78) before
     * adjustForFxPanel. Width and height come from the node, and the result is all zeros when
     * there is no scene or window.
     */
    private Rectangle2D getBounds() {
        Scene scene = getScene();
        if (scene != null) {
            Window window = scene.getWindow();
            if (window != null) {
                Point2D widgetLocation = localToScreen(0, 0);
                double sceneX = scene.getX();
                double sceneY = scene.getY();
                double windowX = window.getX();
                double windowY = window.getY();
                Point inWindow = Point.of(
                        (int) Math.round(widgetLocation.getX() - windowX - sceneX),
                        (int) Math.round(widgetLocation.getY() - windowY - sceneY)
                );
                inWindow = adjustForFxPanel(window, inWindow);
                return new Rectangle2D(inWindow.x(), inWindow.y(), getWidth(), getHeight());
            }
        }
        return new Rectangle2D(0, 0, 0, 0);
    }
}
