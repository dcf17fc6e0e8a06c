// Stand-in for com.teamdev.jxbrowser.ui.Size of a commercial embedded browser engine, which no
// registry serves.
package com.teamdev.jxbrowser.ui;

public final class Size
{
    private final int _width;
    private final int _height;

    private Size(int width, int height)
    {
        _width = width;
        _height = height;
    }

    public static Size of(int width, int height)
    {
        return new Size(width, height);
    }

    public int width()
    {
        return _width;
    }

    public int height()
    {
        return _height;
    }
}
