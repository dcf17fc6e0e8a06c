// Stand-in for com.teamdev.jxbrowser.view.javafx.internal.MemoryImage of a commercial embedded
// browser engine, which no registry serves. The image a web dialog is painted into. The real
// engine fills it from shared memory; the stand-in has no such memory, so it keeps the image at
// the view's size and leaves its pixels as they are.
package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.ui.Size;

import javafx.scene.image.WritableImage;

final class MemoryImage
{
    private WritableImage _image = new WritableImage(1, 1);
    private double _deviceScaleFactor = 1.0;

    void updateImage(Size viewSize, Rect dirtyRect, long memoryId, double scaleFactor)
    {
        int width = Math.max(1, viewSize.width());
        int height = Math.max(1, viewSize.height());
        if ((int) _image.getWidth() != width || (int) _image.getHeight() != height)
        {
            _image = new WritableImage(width, height);
        }
        _deviceScaleFactor = scaleFactor;
    }

    WritableImage getImage()
    {
        return _image;
    }

    double getDeviceScaleFactor()
    {
        return _deviceScaleFactor;
    }
}
