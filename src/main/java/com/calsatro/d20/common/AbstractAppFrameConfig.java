/*
 * Saves and restores a frame's placement. glean copies a frame's bounds, its maximized state and
 * the index of the screen under its centre into fields, which the accessors expose for storage.
 * apply later puts the frame back: on its saved screen if it was maximized, at the saved bounds if
 * they are complete and still on a screen, and otherwise sized by a ratio of the screen and
 * centred.
 */
package com.calsatro.d20.common;

import com.calsatro.lf.win.MGWinUtil;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

public final class AbstractAppFrameConfig {

	private static final Logger lg = Logger.getLogger(AbstractAppFrameConfig.class);

	/**
	 * Marks a coordinate or size that was never set, so a frame really at x = -1 reads as having
	 * no position.
	 */
	private static final int UNINITIALIZED = -1;

	private int _x = UNINITIALIZED;
	private int _y = UNINITIALIZED;
	private int _w = UNINITIALIZED;
	private int _h = UNINITIALIZED;
	private boolean _maximized = false;
	private int _screenIndex = 0;

	boolean hasPosition() {
		return _x != UNINITIALIZED && _y != UNINITIALIZED;
	}

	boolean hasArea() {
		return _w != UNINITIALIZED && _h != UNINITIALIZED;
	}

	/**
	 * Returns the index, in getScreenDevices order, of the first screen whose bounds contain the
	 * point, or 0 when none does.
	 */
	private static int findScreen(final int x, final int y) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		int i = 0;
		for (GraphicsDevice screen : ge.getScreenDevices()) {
			Rectangle bounds = screen.getDefaultConfiguration().getBounds();
			if (bounds.contains(x, y))
				return i;
			i++;
		}
		return 0;
	}

	/**
	 * Only the saved top-left corner is checked, so a window lying mostly off-screen still passes
	 * if that corner is visible.
	 */
	private boolean isPositionValid() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] screens = ge.getScreenDevices();
		for (GraphicsDevice screen : screens) {
			Rectangle bounds = screen.getDefaultConfiguration().getBounds();
			if (bounds.contains(_x, _y))
				return true;
		}
		return false;
	}

	void glean(final AbstractAppFrame frame) {
		final Rectangle bounds = frame.getBounds();
		_x = bounds.x;
		_y = bounds.y;
		_w = bounds.width;
		_h = bounds.height;

		// The frame's centre picks the screen, e.g. bounds (100, 50, 800, 600) give the point
		// (500, 350).
		_screenIndex = findScreen(_x + _w / 2, _y + _h / 2);

		_maximized = frame.getExtendedState() == Frame.MAXIMIZED_BOTH;
	}

	void apply(final AbstractAppFrame frame, final float fullScreenRatio) {
		if (_maximized) {
			final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice screen;
			GraphicsDevice[] screens = ge.getScreenDevices();
			// An index at or past the current device count falls back to the default screen
			// instead of indexing out of range.
			if (_screenIndex < screens.length)
				screen = screens[_screenIndex];
			else {
				lg.warn("Expected screen: " + _screenIndex + " not available. Reverting to primary Screen");
				screen = ge.getDefaultScreenDevice();
			}
			final Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();

			frame.setLocation(screenBounds.getLocation());
			frame.setExtendedState(Frame.MAXIMIZED_BOTH);

			// A centred rectangle of the ratio's size, e.g. a 1920x1080 screen at the origin with
			// ratio 0.8 gives w 1536, h 864, x 192, y 108.
			final int w = (int) (screenBounds.width * fullScreenRatio);
			final int h = (int) (screenBounds.height * fullScreenRatio);
			final int x = screenBounds.x +  (screenBounds.width - w) / 2;
			final int y = screenBounds.y + (screenBounds.height - h) / 2;
			frame.setBounds(x, y, w, h);
			lg.debug("Restored maximized state");
		} else {
			if (hasPosition() && isPositionValid() && hasArea())
				frame.setBounds(_x, _y, _w, _h);
			else {
				// The ratio is passed as a whole percentage, e.g. 0.8 becomes 80, and any fraction
				// of a percent is truncated.
				MGWinUtil.scaleWindowToScreen(frame, (int) (fullScreenRatio * 100));
				MGWinUtil.centerWindow(frame);
			}
		}
	}

	public int getX() {
		return _x;
	}

	public void setX(int x) {
		_x = x;
	}

	public int getY() {
		return _y;
	}

	public void setY(int y) {
		_y = y;
	}

	public int getW() {
		return _w;
	}

	public void setW(int w) {
		_w = w;
	}

	public int getH() {
		return _h;
	}

	public void setH(int h) {
		_h = h;
	}

	public boolean isMaximized() {
		return _maximized;
	}

	public void setMaximized(boolean maximized) {
		_maximized = maximized;
	}

	public int getScreenIndex() {
		return _screenIndex;
	}

	public void setScreenIndex(int screenIndex) {
		_screenIndex = screenIndex;
	}
}
