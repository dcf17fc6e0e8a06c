/*
 * Computes a magnifier: a len-by-len square centered on the mouse, and a same-size region of the
 * image at native resolution centered on the image pixel under the mouse, then overlays grid lines
 * one cell apart. update must run before the render methods.
 */
package com.calsatro.d20.dm.console.createmap;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;

import org.apache.log4j.Logger;

/**
 * Calculations for the Map Zoom Overlay.
 *
 */
final class ZoomCalcs {

	private static final Logger lg = Logger.getLogger(ZoomCalcs.class);

	// Zoom
	int _len, _fromX, _fromY, _toX, _toY;
	
	// Source from image
	int _sX,_sY;

	private int _actualW, _actualH;
	
	int _delta;

	void update(final int len, Calcs calcs, Point mouseAt, int actualW, int actualH) {
		_len = len;
		
		// Example: len 150, mouse (300,200), canvas origin (100,50) and size 400x300, image
		// 800x600 give rX and rY of 0.5 and a source corner at (325,225).
		int hlen = len/2;
		
		// Zoom point
		int cX = mouseAt.x;
		int cY = mouseAt.y;
		_fromX = cX-hlen;
		_fromY = cY-hlen;
		_toX = _fromX+len;
		_toY = _fromY+len;

		// Source from screen
		_sX = cX-calcs._fromX;
		_sY = cY-calcs._fromY;
		
		// Ratio in canvas
		double rX = (double) _sX/calcs._pixelsW;
		double rY = (double) _sY/calcs._pixelsH;
		
		// Source from image
		_sX = (int) (((double)actualW*rX))-(len/2);
		_sY = (int) (((double)actualH*rY))-(len/2);
		
		_actualW = actualW;
		_actualH = actualH;
		
		// Cell width in image pixels; drawn 1:1, it is also the on-screen spacing.
		_delta = (int) ((double)actualW / (double)calcs._numCols);
	}

	void renderZoom(Graphics2D g2, Image img, ImageObserver obs) {
		g2.drawImage(img, _fromX, _fromY, _toX, _toY, _sX, _sY, _sX+_len, _sY+_len, obs);
	}

	void renderGridAndBorder(Graphics2D g2, boolean paintGrid) {
		g2.setStroke(new BasicStroke(2f));
		
		if(paintGrid) {
			{// Vertical
				int cX = _sX+(_len/2);
				// offsetX is how far the center pixel lies past the previous grid line, so startX
				// lands on a line; lines are then walked outward both ways.
				int offsetX = cX % _delta;
				int startX = _fromX+(_len/2)-offsetX;
				
				int atX=startX;
				while(atX <= _toX) {
					if(atX >= _fromX)
						g2.drawLine(atX, _fromY, atX, _toY);
					atX += _delta;
				}
				
				atX=startX-_delta;
				while(atX >= _fromX) {
					if(atX >= _fromX)
						g2.drawLine(atX, _fromY, atX, _toY);
					atX -= _delta;
				}
			}
			
			{// Horizontal
				int cY = _sY+(_len/2);
				int offsetY = cY % _delta;
				int startY = _fromY+(_len/2)-offsetY;
				
				int atY=startY;
				while(atY <= _toY) {
					if(atY >= _fromY)
						g2.drawLine(_fromX, atY, _toX, atY);
					atY += _delta;
				}
				
				atY=startY-_delta;
				while(atY >= _fromY) {
					if(atY >= _fromY)
						g2.drawLine(_fromX, atY, _toX, atY);
					atY -= _delta;
				}				
			}
		}
		
		// The border is drawn whether or not the grid is.
		g2.drawRect(_fromX, _fromY, _len, _len);
	}

	boolean isMeaningful() {
		return _len<_actualW;
	}
	
	
}
