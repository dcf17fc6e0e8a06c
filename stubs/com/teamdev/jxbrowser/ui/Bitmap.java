// Stand-in for com.teamdev.jxbrowser.ui.Bitmap of a commercial embedded browser engine, which no
// registry serves. Pixels of a rendered page, one ARGB int each, row by row.
package com.teamdev.jxbrowser.ui;

public final class Bitmap
{
    private final int _width;
    private final int _height;
    private final int[] _pixels;

    public Bitmap(int width, int height, int[] pixels)
    {
        _width = width;
        _height = height;
        _pixels = pixels;
    }

    public int width()
    {
        return _width;
    }

    public int height()
    {
        return _height;
    }

    public int[] pixels()
    {
        return _pixels;
    }
}
