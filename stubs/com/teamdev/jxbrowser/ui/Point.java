// Stand-in for com.teamdev.jxbrowser.ui.Point of a commercial embedded browser engine, which no
// registry serves.
package com.teamdev.jxbrowser.ui;

public final class Point
{
    private final int _x;
    private final int _y;

    private Point(int x, int y)
    {
        _x = x;
        _y = y;
    }

    public static Point of(int x, int y)
    {
        return new Point(x, y);
    }

    public int x()
    {
        return _x;
    }

    public int y()
    {
        return _y;
    }
}
