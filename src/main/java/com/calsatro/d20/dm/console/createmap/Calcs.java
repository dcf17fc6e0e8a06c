package com.calsatro.d20.dm.console.createmap;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Where the map preview sits in the render area: the map's columns and rows are drawn as square
 * cells of _delta pixels, as large as fit, and the canvas is centered. For a 10x5 map in 400x300
 * pixels, cells are 40 pixels and the canvas runs from (0,50) to (400,250).
 */
final class Calcs {
	int _fromX, _fromY, _toX, _toY;
	int _pixelsW, _pixelsH;
	int _numCols, _numRows;
	int _delta;

	void update(Dimension size, Dimension mapDim) {
		_numCols = Math.max(1, mapDim.width);
		_numRows = Math.max(1, mapDim.height);

		_delta = Math.max(1, Math.min(size.width / _numCols, size.height / _numRows));

		_pixelsW = _delta * _numCols;
		_pixelsH = _delta * _numRows;

		_fromX = (size.width - _pixelsW) / 2;
		_fromY = (size.height - _pixelsH) / 2;
		_toX = _fromX + _pixelsW;
		_toY = _fromY + _pixelsH;
	}

	boolean isWithin(Point point) {
		return point.x >= _fromX && point.x < _toX && point.y >= _fromY && point.y < _toY;
	}
}
