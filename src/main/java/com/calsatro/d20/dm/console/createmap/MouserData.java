package com.calsatro.d20.dm.console.createmap;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * A mouse event over the map preview, with the canvas placement it happened on.
 */
final class MouserData {
	final Point _at;
	final boolean _within;
	final int _fromX, _fromY, _pixelsW, _pixelsH;

	MouserData(Calcs calcs, MouseEvent me) {
		_at = me.getPoint();
		_within = calcs.isWithin(_at);
		_fromX = calcs._fromX;
		_fromY = calcs._fromY;
		_pixelsW = calcs._pixelsW;
		_pixelsH = calcs._pixelsH;
	}

	/**
	 * Converts a distance on the preview into image pixels for an image of the given size.
	 */
	Point scaleToImage(int dx, int dy, int imgW, int imgH) {
		return new Point((int) Math.round(dx * (double) imgW / _pixelsW), (int) Math.round(dy * (double) imgH / _pixelsH));
	}
}
