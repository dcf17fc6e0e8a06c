package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;

import java.awt.Point;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Places a cone in two clicks: the first release fixes the grid corner it starts from, the second
 * commits it in the direction of the cursor. The cone is a quarter circle: every cell whose centre
 * lies within 45 degrees of that direction and whose distance from the corner is at most the
 * template's length (vector x, times the grid scale) is covered.
 */
public class TemplateMode_Cone extends TemplateMode_Abstract {
    private static final double HALF_ANGLE_COS = Math.cos(Math.PI / 4);

    private Point _apex;
    private Point2D _aim;
    private boolean _apexFixed;

    public TemplateMode_Cone(final MapInstrument_Template instrument, final MapTemplate template) {
        super(instrument);
        this._template = template;
        this._apexFixed = false;
    }

    @Override
    public String formatDropBarMessage() {
        return this._apexFixed ? "Aim the Cone and click to place it" : "Click a corner to start the Cone";
    }

    @Override
    public void pressed(final MouseEvent me) {
    }

    @Override
    public void released(final MouseEvent me) {
        if (!this._apexFixed) {
            // A release before any move has no corner yet.
            if (this._apex != null) {
                this._apexFixed = true;
                accessMapView().refreshInstrumentDropBar();
            }
        } else if (this._aim != null) {
            final MapInstrument_Template instrument = accessInstrument();
            floodArea(accessMapView(), this._template, this._apex, this._aim,
                    accessMapView().accessApp().accessCountDiagonalAsExtra());
            this._template.setOrigin(new Point2D.Double(this._apex.x, this._apex.y));
            this._template.setMapUIN(accessMapView().accessMap().getUIN());

            targetCreaturesBeneath(this._template);
            instrument.accessCommands().createTemplate(this._template, instrument.isSilentPlacing());
            instrument.cancel();
            notifyTemplateOnMap(this._template);
        }
    }

    @Override
    public void moved(final MouseEvent me) {
        if (!this._apexFixed)
            this._apex = accessInstrument().resolveLocation_Vertex(me, false);
        else
            this._aim = accessMapView().resolveMapLocationFromPixelLocation(me.getPoint());
        accessMapView().repaint_Instrument();
    }

    @Override
    public void dragged(final MouseEvent me) {
        moved(me);
    }

    @Override
    public void draw(final Graphics2D g2, final GenericMapView mapView) {
        if (this._apex == null)
            return;

        if (this._apexFixed && this._aim != null) {
            floodArea(mapView, this._template, this._apex, this._aim, mapView.accessApp().accessCountDiagonalAsExtra());
            this._template.paintImmediate(g2, mapView);
        }
        D20ImageEffects.drawTarget(g2, mapView, this._apex, true);
    }

    /**
     * Fills the template with the cone's cells. An aim on the corner itself covers nothing.
     */
    public static void floodArea(final GenericMapView mapView, final MapTemplate template, final Point apex,
                                 final Point2D aim, final boolean countDiagonalAsExtra) {
        template.clear();

        final int length = template.getVector().x * mapView.getGridScale();
        final double dirX = aim.getX() - apex.x;
        final double dirY = aim.getY() - apex.y;
        final double dirLength = Math.hypot(dirX, dirY);
        if (length <= 0 || dirLength == 0)
            return;

        for (int y = apex.y - length; y < apex.y + length; y++) {
            for (int x = apex.x - length; x < apex.x + length; x++) {
                if (mapView.isCellOnMap(x, y) && isCellInCone(apex, dirX / dirLength, dirY / dirLength, length, x, y, countDiagonalAsExtra))
                    template.toggleCell(new Point(x, y));
            }
        }
    }

    /**
     * The cell (x, y) spans x..x+1 and y..y+1; its distance counts the cells stepped from the
     * corner, so the cells touching the corner are 1 away.
     */
    static boolean isCellInCone(final Point apex, final double unitX, final double unitY, final int length,
                                final int x, final int y, final boolean countDiagonalAsExtra) {
        final double cx = x + 0.5 - apex.x;
        final double cy = y + 0.5 - apex.y;
        final double cos = (cx * unitX + cy * unitY) / Math.hypot(cx, cy);
        if (cos < HALF_ANGLE_COS - 1e-9)
            return false;

        final int stepsX = x >= apex.x ? x - apex.x + 1 : apex.x - x;
        final int stepsY = y >= apex.y ? y - apex.y + 1 : apex.y - y;
        final int distance = MapObjectMovementModel.resolveDistance(new Point(0, 0), new Point(stepsX, stepsY), countDiagonalAsExtra);
        return distance <= length;
    }
}
