/*
 * Turns hexadecimal colour strings into Color objects, either directly or by looking up a Synth
 * style key with fallbacks, and tests state bit masks.
 */
package com.calsatro.d20.synth;

import java.awt.Color;

import javax.swing.plaf.synth.SynthContext;

import org.apache.log4j.Logger;

public class SynthUtil {
	private static final Logger _log=Logger.getLogger(SynthUtil.class);

	private SynthUtil() {
	}

	public static Color resolveColor(String hexString) {
		// No fallback here, so a non-hex string throws NumberFormatException.
		return new Color(Integer.parseInt(hexString, 16));
	}

	public static Color resolveColor(SynthContext context, String key, String defaultColor) {
		String color = "Not yet initialized";
		try {
			color=context.getStyle().getString(context, key, defaultColor);
			return new Color(Integer.parseInt(color, 16));
		} catch (Exception e) {
			_log.warn("Failed to resolveColor for key: "+key, e);
			try {
				return new Color(Integer.parseInt(defaultColor, 16));
			} catch (Exception e2) {
				_log.warn("Failed to resolveColor for key: "+key+" and defaultColor: "+defaultColor, e2);
				return Color.LIGHT_GRAY;
			}
		}
	}

	/**
	 * Returns true if every bit set in stateMask is also set in state.
	 */
	public static boolean hasState(int state, int stateMask) {
		return (state & stateMask) == stateMask;
	}
}
