// Stand-in for com.teamdev.jxbrowser.view.javafx.internal.HiDpi of a commercial embedded browser
// engine, which no registry serves.
package com.teamdev.jxbrowser.view.javafx.internal;

final class HiDpi
{
    private HiDpi()
    {
    }

    /**
     * True when the pixels come scaled by the device, so drawing must scale them back.
     */
    static boolean isPlatformDpiAware(double deviceScaleFactor)
    {
        return deviceScaleFactor != 1.0;
    }
}
