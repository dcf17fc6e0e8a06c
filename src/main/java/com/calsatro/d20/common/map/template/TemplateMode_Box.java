/*
 * Lets the user place a box-shaped template with the mouse. Each move snaps the pointer to a
 * vertex and repaints, and each draw rebuilds the template's cells around that vertex and paints
 * them with a target marker. A release commits the template and cancels the instrument. Only draw
 * fills the cells, so the committed template holds whatever area the last paint built.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class TemplateMode_Box extends TemplateMode_Abstract {
  private MapTemplate _template;
  /**
   * Vertex the box is centred on. It stays null until the mouse first moves, which blocks both
   * drawing and placing.
   */
  private Point _at;

  public TemplateMode_Box(MapInstrument_Template instrument, MapTemplate template) {
    super(instrument);

    _template = template;
  }

  @Override
  public String formatDropBarMessage() {
    return "Place Box base";
  }

  public void pressed(MouseEvent me) {
  }

  public void released(MouseEvent me) {
    // A release before any move places nothing and leaves the instrument active.
    if (null == _at)
      return;

    MapInstrument_Template instrument = accessInstrument();

    targetCreaturesBeneath(_template);

    instrument.accessCommands().createTemplate(_template);
    instrument.cancel();
  }

  public void moved(MouseEvent me) {
    _at = accessInstrument().resolveLocation_Vertex(me, false);

    accessMapView().repaint_Instrument();
  }

  public void dragged(MouseEvent me) {
    moved(me);
  }

  public void draw(Graphics2D g2, GenericMapView mapView) {
    if (null == _at)
      return;

    floodArea(_at);

    _template.paintImmediate(g2, mapView);

    int length = resolveWidth();
    // An even width has no single centre cell, so the marker is told the centre lies on a cell
    // boundary.
    D20ImageEffects.drawTarget(g2, mapView, _at, length % 2 == 0);
  }

  private int resolveWidth() {
    return _template.getVector().x;
  }

  private int resolveHeight() {
    return _template.getVector().y;
  }

  protected void floodArea(Point centerVertex) {
    _template.clear();

    int lengthW = resolveWidth();
    int lengthH = resolveHeight();

    // For width 5 the shift is 2, so x runs from centre-2 up to but not including centre+3, which
    // is five cells. For width 4 it runs from centre-2 up to centre+2, which is four cells.
    int shiftW = (int) (lengthW / 2f);
    int shiftH = (int) (lengthH / 2f);

    // These bounds are least-first
    int x1 = centerVertex.x - shiftW;
    int y1 = centerVertex.y - shiftH;

    int x2 = centerVertex.x + lengthW - shiftW;
    int y2 = centerVertex.y + lengthH - shiftH;

    GenericMapView mapView = accessMapView();
    for (int y = y1; y < y2; y++)
      for (int x = x1; x < x2; x++) {
        Point at = new Point(x, y);

        // Cells off the map are skipped, so a box near an edge covers fewer cells. Each remaining
        // cell is visited once after the clear.
        if (mapView.isCellOnMap(x, y))
          _template.toggleCell(at);
      }
  }
}
