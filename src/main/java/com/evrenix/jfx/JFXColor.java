/*
 * Two static converters move colour channels between the AWT and JavaFX scales, and the private
 * constructor keeps the class from being instantiated.
 */
package com.evrenix.jfx;

import javafx.scene.paint.Color;

/**
 * Conversions between AWT and JavaFX colours, alpha included. A null colour converts to null.
 */
public final class JFXColor
{
    private JFXColor()
    {
    }

    public static Color convertFromAWT(java.awt.Color color)
    {
        if (null == color)
        {
            return null;
        }
        // AWT alpha is an integer from 0 to 255, but the opacity passed here is a fraction from 0
        // to 1, so alpha 128 becomes about 0.502.
        return Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
    }

    public static java.awt.Color convertToAWT(Color color)
    {
        if (null == color)
        {
            return null;
        }
        // JavaFX channels are already doubles from 0 to 1, which this float constructor accepts,
        // so they are only cast.
        return new java.awt.Color(
            (float) color.getRed(),
            (float) color.getGreen(),
            (float) color.getBlue(),
            (float) color.getOpacity());
    }
}
