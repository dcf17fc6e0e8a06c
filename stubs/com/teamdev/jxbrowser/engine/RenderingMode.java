// Stand-in for com.teamdev.jxbrowser.engine.RenderingMode of a commercial embedded browser engine,
// which no registry serves. The stand-in renders every mode with a JavaFX WebView.
package com.teamdev.jxbrowser.engine;

public enum RenderingMode
{
    OFF_SCREEN,
    HARDWARE_ACCELERATED
}
