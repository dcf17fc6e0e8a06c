/*
 * A JavaFX pane that shows a web dialog's rendered pixels on a canvas framed by a light-gray
 * border. The constructor registers a paint callback on the dialog. Each request whose dirty
 * rectangle fits inside the view updates the shared memory image under its lock, then schedules a
 * repaint on the FX application thread, which draws the whole image onto the canvas. setSize fixes
 * the pane and canvas sizes, and close detaches the callback.
 */
package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.browser.internal.WebDialog;
import com.teamdev.jxbrowser.browser.internal.callback.PaintWebDialogCallback;
import com.teamdev.jxbrowser.browser.internal.rpc.PaintDialog;
import com.teamdev.jxbrowser.browser.internal.rpc.PaintRequest;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.ui.Size;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Affine;

class Graphics2dWebDialogView extends StackPane implements AutoCloseable {

    private final Canvas canvas;
    private final WebDialog webDialog;
    /**
     * Shared between the thread delivering paint requests and the FX thread; every access here is
     * synchronized on this object.
     */
    private final MemoryImage memoryImage;

    private static final int BORDER_WIDTH = 1;

    Graphics2dWebDialogView(WebDialog dialog) {
        Preconditions.checkNotNull(dialog);
        webDialog = dialog;
        canvas = new Canvas();
        getChildren().add(canvas);
        setBorder(new Border(new BorderStroke(
                Color.LIGHTGRAY,
                BorderStrokeStyle.SOLID,
                CornerRadii.EMPTY,
                BorderWidths.DEFAULT)
        ));

        memoryImage = new MemoryImage();
        // The reply is an empty response whether or not the request was applied.
        dialog.set(PaintWebDialogCallback.class, params -> {
            synchronized (memoryImage) {
                PaintRequest request = params.getPaintRequest();
                Size viewSize = request.getViewSize();
                Rect dirtyRect = request.getDirtyRect();
                // A rectangle outside the view skips both the image update and the repaint.
                if (!validateDirtyRect(dirtyRect, viewSize)) {
                    return PaintDialog.Response.newBuilder().build();
                }
                memoryImage.updateImage(viewSize, dirtyRect, request.getMemoryId(), request.getScaleFactor());
            }
            // Canvas drawing must happen on the FX thread, so it is scheduled outside the lock
            // rather than done here.
            Platform.runLater(this::paint);
            return PaintDialog.Response.newBuilder().build();
        });
    }

    /**
     * The pane is pinned to the content size plus one border on each side: 300x200 points gives a
     * 302x202 pane holding a 300x200 canvas.
     */
    public void setSize(final Size sizeInPoints) {
        int width = sizeInPoints.width();
        int height = sizeInPoints.height();
        setMaxWidth(width + 2 * BORDER_WIDTH);
        setMaxHeight(height + 2 * BORDER_WIDTH);
        setMinWidth(width + 2 * BORDER_WIDTH);
        setMinHeight(height + 2 * BORDER_WIDTH);
        canvas.setWidth(width);
        canvas.setHeight(height);
    }

    private void paint() {
        GraphicsContext graphics2d = canvas.getGraphicsContext2D();

        synchronized (memoryImage) {
            double deviceScaleFactor = memoryImage.getDeviceScaleFactor();
            // On a DPI-aware platform the image is in device pixels, so only the x and y scale are
            // set to 1/factor and translation is kept; with factor 2 a 600-pixel-wide image covers
            // 300 canvas units.
            if (HiDpi.isPlatformDpiAware(deviceScaleFactor)) {
                double scale = 1 / deviceScaleFactor;
                Affine transform = graphics2d.getTransform();
                transform.setMxx(scale);
                transform.setMyy(scale);
                graphics2d.setTransform(transform);
            }

            WritableImage image = memoryImage.getImage();
            // The whole image is cleared and redrawn, not only the dirty rectangle.
            graphics2d.clearRect(0, 0, image.getWidth(), image.getHeight());
            graphics2d.drawImage(image, 0, 0, image.getWidth(), image.getHeight());
        }
    }

    /**
     * Both the origin and the far edge must lie within the view, and edges equal to the view size
     * pass: in a 100-wide view, x 90 with width 10 passes, width 11 fails.
     */
    private static boolean validateDirtyRect(Rect dirtyRect, Size viewSize) {
        int viewWidth = viewSize.width();
        int viewHeight = viewSize.height();

        Point dirtyRectOrigin = dirtyRect.origin();
        Size dirtyRectSize = dirtyRect.size();
        return dirtyRectOrigin.x() <= viewWidth &&
                dirtyRectOrigin.y() <= viewHeight &&
                dirtyRectOrigin.x() + dirtyRectSize.width() <= viewWidth &&
                dirtyRectOrigin.y() + dirtyRectSize.height() <= viewHeight;
    }

    @Override
    public void close() {
        // Stops further paint requests; repaints already queued with runLater still run.
        webDialog.remove(PaintWebDialogCallback.class);
    }
}
