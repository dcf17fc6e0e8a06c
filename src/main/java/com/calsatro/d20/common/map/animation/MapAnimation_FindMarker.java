/*
 * Draws a map marker at its map position, first three cells large, then shrinking by one cell on
 * each decay tick down to one cell, as a pulse that draws the eye to it.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;

public class MapAnimation_FindMarker extends MapAnimation_Abstract{
	private final MapMarker _marker;
	private int _radius;
	
	private static final int MAX_RADIUS = 3;
	public static final int DURATION =600; 

	public MapAnimation_FindMarker( MapMarker marker) {
		this._marker = marker;
		this._radius = MAX_RADIUS;
	}

	@Override
	public void recognizeDecay(int millisToDecay) {
		// Floors at 1: with 32 px per cell the drawn size goes 96, then 64, then stays 32.
		if(--_radius < 1)
			_radius = 1;
	}

	@Override
	public void paintImmediate(Graphics g, Dimension size) {
		Graphics2D g2 = (Graphics2D)g;
		
		GenericMapView mapView = accessMapView();
		int pixelsPerCell = mapView.accessState().getPixelsPerCell();
		// Marker coordinates are in map units and are converted here to view pixels.
		Point toPixel = mapView.resolvePixelLocationFromMapLocation(new Point2D.Float( _marker.getX(),  _marker.getY()));
		ImageProvider provider = mapView.accessApp().accessImageProvider();

		_marker.paintImmediate(g2, toPixel, pixelsPerCell *_radius, 1, true, provider, mapView);
	}
}
