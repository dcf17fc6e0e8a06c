// Stand-in for com.teamdev.jxbrowser.ui.Rect of a commercial embedded browser engine, which no
// registry serves.
package com.teamdev.jxbrowser.ui;

public final class Rect
{
    private final Point _origin;
    private final Size _size;

    private Rect(Point origin, Size size)
    {
        _origin = origin;
        _size = size;
    }

    public static Rect of(int x, int y, int width, int height)
    {
        return new Rect(Point.of(x, y), Size.of(width, height));
    }

    public Point origin()
    {
        return _origin;
    }

    public Size size()
    {
        return _size;
    }
}
