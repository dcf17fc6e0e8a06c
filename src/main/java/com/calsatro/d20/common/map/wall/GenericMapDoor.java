/*
 * Draws a door along a straight wall segment as two short wall stubs at the ends and a filled,
 * outlined panel between them in the closed-door colour. Diagonal segments fall back to the plain
 * wall drawing.
 */
package com.calsatro.d20.common.map.wall;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public class GenericMapDoor extends GenericMapWall {
    protected Color _colorDoorClosed;

    public GenericMapDoor(GenericMapWall wall) {
        // Copies only the endpoints. The wall colour stays at the value set by the superclass
        // constructor.
        this(wall._x1, wall._y1, wall._x2, wall._y2);
    }

    public GenericMapDoor(int x1, int y1, int x2, int y2) {
        super(x1, y1, x2, y2);
        _colorDoorClosed = D20LF.C.paper();
    }

    public GenericMapDoor() {
        super();
        _colorDoorClosed = D20LF.C.paper();
    }

    @Override
    public String getName() {
        return "Door";
    }

    public Color getColor_Door_Closed() {
        return _colorDoorClosed;
    }

    public void setColor_Door_Closed(Color color) {
        // Rebuilds the colour from its ARGB value with alpha kept, so translucency survives.
        _colorDoorClosed = new Color(color.getRGB(), true);
    }

    @Override
    public void draw(Graphics2D g2, GenericMapView mapView, boolean applyColors) {
        // Works on a copy of the graphics context, so stroke and colour changes do not reach the
        // caller. Every path disposes the copy.
        g2 = (Graphics2D) g2.create();

        int pixelsPerCell = mapView.accessState().getPixelsPerCell();

        g2.setStroke(new BasicStroke(Math.max(1, pixelsPerCell / 10)));
        if (applyColors)
            g2.setColor(_colorWall);

        // Example: at 50 pixels per cell, the stroke is 5, each stub is 10 pixels long and the
        // panel is 20 pixels thick. A one-cell door then gets a 30 by 20 panel.
        int gap = (int) (pixelsPerCell * .2f);
        int jam = (int) (pixelsPerCell * .2f);

        Point from = mapView.getVertex(_x1, _y1);
        Point to = mapView.getVertex(_x2, _y2);

        Rectangle door;
        if (isHorizatonal()) {
            // Ordering the ends left to right keeps the panel width positive for walls drawn in
            // either direction.
            if (from.x > to.x) {
                int swap = to.x;
                to.x = from.x;
                from.x = swap;
            }

            int startEdge = from.x + gap;
            g2.drawLine(from.x, from.y, startEdge, from.y);
            int endEdge = to.x - gap;
            g2.drawLine(to.x, from.y, endEdge, from.y);

            door = new Rectangle(startEdge, from.y - jam, endEdge - startEdge, jam * 2);
        } else if (isVertical()) {
            if (from.y > to.y) {
                int swap = to.y;
                to.y = from.y;
                from.y = swap;
            }

            int startEdge = from.y + gap;
            g2.drawLine(from.x, from.y, from.x, startEdge);
            int endEdge = to.y - gap;
            g2.drawLine(from.x, to.y, from.x, endEdge);

            door = new Rectangle(from.x - jam, startEdge, jam * 2, endEdge - startEdge);
        } else {
            super.draw(g2, mapView, applyColors);
            g2.dispose();
            return;
        }

        if (applyColors)
            g2.setColor(_colorDoorClosed);
        g2.fillRect(door.x, door.y, door.width, door.height);

        if (applyColors)
            g2.setColor(_colorWall);
        // Shrinking the outline by one pixel keeps drawRect inside the filled area.
        g2.drawRect(door.x, door.y, door.width - 1, door.height - 1);

        g2.dispose();
    }

}
