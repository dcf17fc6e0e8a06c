/*
 * Draws a halo, either a rounded rectangle or an oval, in a given color around a footprint or
 * around a world point. The halo grows by a quarter cell per radius step. Each decay tick shrinks
 * the radius from 7 to 0, after which it jumps back to 7, so the halo contracts over and over.
 * Center and bounds are recomputed into reused objects on every paint, so each paint uses the
 * current view mapping.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class MapAnimation_Focus extends MapAnimation_Abstract {
	/** Halo shape. */
	public enum TYPE { ROUNDED, CIRCLE }

	private int _radius;
	
	private static final int MAX_RADIUS = 7;
	public static final int DURATION =1500; 

	private final Point2D.Double _target;
	private final Rectangle _footprint;
	private final Color _c;
	private final TYPE _type;
	
	private final Point _centerTarget;
	private final Rectangle _boundsTarget;
	
	public MapAnimation_Focus( Point2D.Double target, Color c) {
		this(
			target,
			null,
			c );
	}
	
	public MapAnimation_Focus( Point2D.Double target, Color c, TYPE type) {
		this(
			target,
			null,
			c,
			type );
	}
	
	public MapAnimation_Focus(Rectangle footprint, Color c) {
		this(
			null,
			footprint,
			c );
	}
	
	/**
	 * Defaults the shape to ROUNDED; the public constructors pass null for whichever of target and
	 * footprint they lack.
	 */
	private MapAnimation_Focus(Point2D.Double target, Rectangle footprint, Color c){
		this(target, footprint, c, TYPE.ROUNDED);
	}
	
	private MapAnimation_Focus(Point2D.Double target, Rectangle footprint, Color c, TYPE type){
		this._type = type;
		this._target = target;
		this._footprint = footprint;
		this._c = c;
		
		this._radius = MAX_RADIUS;
		
		this._centerTarget = new Point();
		this._boundsTarget = new Rectangle();
	}
	
	@Override
	public void recognizeDecay(int millisToDecay) {
		if(--_radius < 0)
			_radius = MAX_RADIUS;
	}

	@Override
	public void paintImmediate(Graphics g, Dimension size) {
		Graphics2D g2 = (Graphics2D)g;
		
		GenericMapView<?> mapView = accessMapView();
		
		// A footprint takes precedence; otherwise the world point gets a fixed 50 by 50 pixel box
		// centered on it.
		if(null != _footprint) {
			mapView.applyFootprintBounds(_footprint,  _boundsTarget);

			_centerTarget.setLocation(
				_boundsTarget.x + _boundsTarget.width / 2,
				_boundsTarget.y + _boundsTarget.height / 2 );
		}
		else {
			Point2D.Double pixels = mapView.mapFromWorldToView(_target);
			
			_centerTarget.setLocation(pixels.x, pixels.y);
			_boundsTarget.setBounds(
				(int)( pixels.x - 25.0 ),
				(int)( pixels.y - 25.0 ),
				50,
				50
			);
		}
		
		int pixelsPerCell = mapView.accessState().getPixelsPerCell();
		
		int step = pixelsPerCell / 4;
		int haloW,
		    haloH,
		    haloX,
		    haloY,
		    arcX,
		    arcY,
		    strokeWidth;
		
		// With 40 px per cell the step is 10, so a 50 px box gives a 120 px halo at radius 7,
		// shrinking to 50 px at radius 0.
		haloW = _boundsTarget.width + step * _radius;
		haloH = _boundsTarget.height+ step * _radius;
		
		haloX = _centerTarget.x - haloW/2;
		haloY = _centerTarget.y - haloH/2;
		arcX = haloW/2;
		arcY = haloH/2;
		
		strokeWidth = Math.max(1, pixelsPerCell / 6);

		g.setColor(_c);
		g2.setStroke(new BasicStroke(strokeWidth));
		
		if(_type == TYPE.CIRCLE)
			g2.drawOval(haloX, haloY, haloW, haloH);
		else
			g2.drawRoundRect(haloX, haloY, haloW, haloH, arcX, arcY);
	}

}
