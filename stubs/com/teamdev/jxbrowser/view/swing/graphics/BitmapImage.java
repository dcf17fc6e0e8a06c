// Stand-in for com.teamdev.jxbrowser.view.swing.graphics.BitmapImage of a commercial embedded
// browser engine, which no registry serves. Turns a page bitmap into an AWT image.
package com.teamdev.jxbrowser.view.swing.graphics;

import com.teamdev.jxbrowser.ui.Bitmap;

import java.awt.image.BufferedImage;

public final class BitmapImage
{
    private BitmapImage()
    {
    }

    public static BufferedImage toToolkit(Bitmap bitmap)
    {
        BufferedImage image = new BufferedImage(bitmap.width(), bitmap.height(), BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, bitmap.width(), bitmap.height(), bitmap.pixels(), 0, bitmap.width());
        return image;
    }
}
