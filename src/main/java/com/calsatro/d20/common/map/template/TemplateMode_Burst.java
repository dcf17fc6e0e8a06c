/*
 * Places a burst template: mouse movement snaps the origin to the map view's segmentation and
 * repaints, each draw recomputes the covered cells with floodArea around that origin and paints
 * the template with a target marker, and a release creates the template through the commands,
 * returns the instrument to pickup, and targets and notifies. floodArea is static and works on any
 * template and map view, measuring every candidate cell's distance from the centre vertex against
 * the radius held in the template vector's x component.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class TemplateMode_Burst extends TemplateMode_Abstract {
    private Point2D _at;
    /**
     * The initial 2 is replaced in the constructor by the map view's segmentation.
     */
    private double _segments = 2;

    public TemplateMode_Burst(final MapInstrument_Template instrument, final MapTemplate template) {
        super(instrument);
        this._template = template;
        this._segments = accessMapView().getSegmentation();
    }

    @Override
    public String formatDropBarMessage() {
        return "Place burst";
    }

    @Override
    public void pressed(final MouseEvent me) {
        // nothing
    }

    @Override
    public void released(final MouseEvent me) {
        // The origin is only set by a mouse move, so a release before any movement places nothing.
        if (this._at != null) {
            final MapInstrument_Template instrument = accessInstrument();
            // The template is created with the instrument's silent flag, and cancel then switches
            // the instrument back to pickup.
            instrument.accessCommands().createTemplate(this._template, instrument.isSilentPlacing());
            instrument.cancel();

            targetCreaturesBeneath(this._template);
            notifyTemplateOnMap(this._template);
            this._template.setOrigin(this._at);
        }
    }

    @Override
    public void moved(final MouseEvent me) {
        this._at = accessMapView().resolveMapLocationFromPixelLocation(me.getPoint());
        // Rounds to the nearest 1/segments step: with 2 segments an x of 3.3 becomes round(6.6) /
        // 2 = 3.5.
        this._at = new Point2D.Double(Math.round(this._at.getX() * this._segments) / this._segments,
                Math.round(this._at.getY() * this._segments) / this._segments);
        this._template.setOrigin(this._at);

        // Stamps the current map's identifier on the template before it is created.
        this._template.setMapUIN(accessMapView().accessMap().getUIN());

        accessMapView().repaint_Instrument();
    }

    @Override
    public void dragged(final MouseEvent me) {
        moved(me);
    }

    @Override
    public void draw(final Graphics2D g2, final GenericMapView mapView) {
        if (this._at != null) {
            // Cells are recomputed on every paint, so the preview follows the snapped origin.
            floodArea(accessMapView(), this._template, this._at,
                    mapView.accessApp().accessCountDiagonalAsExtra());
            this._template.paintImmediate(g2, mapView);
            D20ImageEffects.drawTarget(g2, mapView, this._at, true);
        }
    }

    private int resolveRadius() {
        return this._template.getVector().x;
    }

    public static void floodArea(final GenericMapView mapView, final MapTemplate template,
                                  final Point2D centerVertex, final boolean countDiaganoalAsExtra) {
        // Clears the template before this pass marks cells; each sub-cell position is visited once
        // per pass.
        template.clear();

        // Radius in map units is the template vector's x times the grid scale.
        int radia = template.getVector().x * mapView.getGridScale();
        double minX = centerVertex.getX() - radia;
        double minY = centerVertex.getY() - radia;
        // Doubled to span the box; the later distance checks use radia / 2, which gives the radius
        // back exactly because the doubled value is even.
        radia *= 2;
        double maxX = minX + radia;
        double maxY = minY + radia;

        // halfX and halfY equal the centre vertex: with radius 3, scale 1 and centre (10, 10), min
        // is 7, max is 13 and half is 10.
        double halfX = minX + radia / 2;
        double halfY = minY + radia / 2;

        //Creates a test point just above the centerVertex at the center of the upper right quadrant
        //beneath centerVertex. Whether or not each cell crosses this test point will determine what point
        //it gets measured from in the distance formula
        Point2D ulTest = new Point2D.Double(centerVertex.getX(), centerVertex.getY() - 1);
        // The four test points are the centre and its neighbours offset by one unit left, up or
        // both, and each quadrant measures from a different one.
        Point2D urTest = new Point2D.Double(centerVertex.getX(), centerVertex.getY());
        Point2D llTest = new Point2D.Double(centerVertex.getX() - 1, centerVertex.getY());
        Point2D lrTest = new Point2D.Double(centerVertex.getX() - 1, centerVertex.getY() - 1);

        // Outer loops step one whole grid cell at a time over the inclusive bounding box, so a
        // radius of 3 at scale 1 covers x and y 7 through 13.
        for (double y = minY; y <= maxY; y += mapView.getGridScale()) {
            for (double x = minX; x <= maxX; x += mapView.getGridScale()) {
                // The quadrant-specific origins apply only when the application's map view has a
                // grid scale of 1; any other scale uses the centre for every cell.
                if (Rules.getInstance().getAbstractApp().accessMapView().getGridScale() == 1) {
                    // Upper-right cells measure from the point one unit left of the centre.
                    if (x >= halfX && y < halfY) {//upper-right quadrant
                        Point2D from = llTest;
                        // getGridScale is an int, so at scale 1 these offsets are 1 / 2 = 0 and
                        // mid is the cell's own corner; the inner loops run once with constX and
                        // constY at 0.
                        double xExtra = (mapView.getGridScale() / 2 * 1);
                        double yExtra = (mapView.getGridScale() / 2 * 1);

                        for (double constY = 0; constY < mapView.getGridScale(); constY += 1) {
                            for (double constX = 0; constX < mapView.getGridScale(); constX += 1) {
                                Point2D at = new Point2D.Double(x + constX, y + constY);
                                Point2D mid = new Point2D.Double(x + xExtra, y + yExtra);
                                if (mapView.isCellOnMap(x + constX, y + constY)
                                        && MapObjectMovementModel.resolveDistance(from,
                                        mid, countDiaganoalAsExtra) <= radia / 2) {
                                    // The cell is marked only when it lies on the map and its
                                    // corner is within the radius of the chosen test point.
                                    template.toggleCell(at);
                                }
                            }
                        }
                    } else if (x >= halfX && y >= halfY) {
                        // Lower-right cells measure from the point one unit left and up; yExtra is
                        // always 0 here.
                        Point2D from = lrTest;
                        double xExtra = (mapView.getGridScale() / 2);
                        double yExtra = (mapView.getGridScale() / 2 * 0);


                        for (double constY = 0; constY < mapView.getGridScale(); constY += 1) {
                            for (double constX = 0; constX < mapView.getGridScale(); constX += 1) {
                                Point2D at = new Point2D.Double(x + constX, y + constY);
                                Point2D mid = new Point2D.Double(x + xExtra, y + yExtra);
                                if (mapView.isCellOnMap(x + constX, y + constY)
                                        && MapObjectMovementModel.resolveDistance(from,
                                        mid, countDiaganoalAsExtra) <= radia / 2) {
                                    template.toggleCell(at);
                                }
                            }
                        }
                    } else if (x < halfX && y >= halfY) {
                        // Lower-left cells measure from the point one unit above the centre.
                        Point2D from = ulTest;
                        double xExtra = (mapView.getGridScale() / 2);
                        double yExtra = (mapView.getGridScale() / 2);


                        for (double constY = 0; constY < mapView.getGridScale(); constY += 1) {
                            for (double constX = 0; constX < mapView.getGridScale(); constX += 1) {
                                Point2D at = new Point2D.Double(x + constX, y + constY);
                                Point2D mid = new Point2D.Double(x + xExtra, y + yExtra);
                                if (mapView.isCellOnMap(x + constX, y + constY)
                                        && MapObjectMovementModel.resolveDistance(from,
                                        mid, countDiaganoalAsExtra) <= radia / 2) {
                                    template.toggleCell(at);
                                }
                            }
                        }
                    } else {
                        // Upper-left cells measure from the centre itself.
                        Point2D from = urTest;
                        double xExtra = (mapView.getGridScale() / 2);
                        double yExtra = (mapView.getGridScale() / 2);


                        for (double constY = 0; constY < mapView.getGridScale(); constY += 1) {
                            for (double constX = 0; constX < mapView.getGridScale(); constX += 1) {
                                Point2D at = new Point2D.Double(x + constX, y + constY);
                                Point2D mid = new Point2D.Double(x + xExtra, y + yExtra);
                                if (mapView.isCellOnMap(x + constX, y + constY)
                                        && MapObjectMovementModel.resolveDistance(from,
                                        mid, countDiaganoalAsExtra) <= radia / 2) {
                                    template.toggleCell(at);
                                }
                            }
                        }

                    }
                } else {
                    // At coarser scales each cell's midpoint is measured from the centre: with
                    // scale 2 the midpoint is (x + 1, y + 1), and since that test ignores constX
                    // and constY, every on-map sub-cell of the block is marked together or not at
                    // all.
                    Point2D from = urTest;
                    double xExtra = (mapView.getGridScale() / 2);
                    double yExtra = (mapView.getGridScale() / 2);


                    for (double constY = 0; constY < mapView.getGridScale(); constY += 1) {
                        for (double constX = 0; constX < mapView.getGridScale(); constX += 1) {
                            Point2D at = new Point2D.Double(x + constX, y + constY);
                            Point2D mid = new Point2D.Double(x + xExtra, y + yExtra);
                            if (mapView.isCellOnMap(x + constX, y + constY)
                                    && MapObjectMovementModel.resolveDistance(from,
                                    mid, countDiaganoalAsExtra) <= radia / 2) {
                                template.toggleCell(at);
                            }
                        }
                    }
                }
            }
        }
    }

}
