// Stand-in for TUIOFX's org.tuiofx.TuioFX (a JavaFX toolkit for TUIO touch tables), which no
// registry serves. A touch table is a device: this plain stand-in only turns on JavaFX touch input.
package org.tuiofx;

public final class TuioFX
{
    private TuioFX()
    {
    }

    public static void enableJavaFXTouchProperties()
    {
        System.setProperty("com.sun.javafx.touch", "true");
    }
}
