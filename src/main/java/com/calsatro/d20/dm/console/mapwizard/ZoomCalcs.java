/*
 * Computes and draws a square magnifier centred on the mouse over the map preview. update maps the
 * mouse position within the preview canvas to the matching point of the full-size image.
 * renderZoom then copies an equally sized square from there, so the image shows at native scale,
 * and renderGridAndBorder overlays cell lines and a frame. update must run before either render
 * call.
 */
package com.calsatro.d20.dm.console.mapwizard;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;

import org.apache.log4j.Logger;

final class ZoomCalcs {

    private static final Logger lg = Logger.getLogger(ZoomCalcs.class);

    /**
     * Side of the square, the same in panel and image pixels.
     */
    int _len;
    /**
     * The from/to fields bound the square on screen; _sX and _sY become the source square's
     * top-left in image pixels.
     */
    int _fromX, _fromY, _toX, _toY, _sX, _sY;
    private int _actualW, _actualH;
    int _delta;

    void update(final int len, final Calcs calcs, final Point mouseAt, final int actualW, final int actualH) {
        this._len = len;
        final int hlen = len / 2;

        final int cX = mouseAt.x;
        final int cY = mouseAt.y;

        _fromX = cX - hlen;
        _fromY = cY - hlen;

        _toX = _fromX + len;
        _toY = _fromY + len;

        // Example: len 150, mouse (300, 200), canvas starting at (100, 50) spanning 400 x 300,
        // image 1600 x 1200. The offsets 200 and 150 give ratios 0.5 and 0.5, so the source starts
        // at (725, 525) and the screen square spans 225 to 375 by 125 to 275.
        _sX = cX - calcs._fromX;
        _sY = cY - calcs._fromY;

        final double rX = ((double) _sX) / calcs._pixelsW;
        final double rY = ((double) _sY) / calcs._pixelsH;

        _sX = (int) (actualW * rX) - (len / 2);
        _sY = (int) (actualH * rY) - (len / 2);

        this._actualW = actualW;
        this._actualH = actualH;

        // Cell size in image pixels, which is also the cell size inside the magnifier; for
        // example, 1600 / 16 columns = 100.
        this._delta = (int) (((double) actualW) / calcs._numCols);
    }

    void renderZoom(final Graphics2D g2, final Image img, final ImageObserver obs) {
        g2.drawImage(img
                , _fromX, _fromY, _toX, _toY
                , _sX, _sY, _sX + _len, _sY + _len
                , obs);
    }

    void renderGridAndBorder(final Graphics2D g2, final boolean paintGrid) {
        g2.setStroke(new BasicStroke(2F));

        if (paintGrid) {
            final int cX = _sX + (_len / 2);
            // offsetX is how far the source centre lies past the previous cell boundary, so startX
            // is that boundary on screen; for example, centre 830 and _delta 100 put it 30 pixels
            // left of the square's centre. The two loops walk right, then left, within the square.
            final int offsetX = cX % _delta;
            final int startX = _fromX + (_len / 2) - offsetX;
            for (int atX = startX; atX <= _toX; atX += _delta) {
                if (atX >= _fromX)
                    g2.drawLine(atX, _fromY, atX, _toY);
            }
            for (int atX = startX - _delta; atX >= _fromX; atX -= _delta) {
                if (atX >= _fromX)
                    g2.drawLine(atX, _fromY, atX, _toY);
            }

            // Same alignment for the horizontal lines, using the source centre's y.
            final int cY = _sY + (_len / 2);
            final int offsetY = cY % _delta;
            final int startY = _fromY + (_len / 2) - offsetY;
            for (int atY = startY; atY <= _toY; atY += _delta) {
                if (atY >= _fromY)
                    g2.drawLine(_fromX, atY, _toX, atY);
            }
            for (int atY = startY - _delta; atY >= _fromY; atY -= _delta) {
                if (atY >= _fromY)
                    g2.drawLine(_fromX, atY, _toX, atY);
            }
        }

        g2.drawRect(_fromX, _fromY, _len, _len);
    }

    /**
     * Magnifying helps only when the image is wider than the square; with no image actualW is 0,
     * so this is false.
     */
    boolean isMeaningful() {
        return _len < _actualW;
    }
}
