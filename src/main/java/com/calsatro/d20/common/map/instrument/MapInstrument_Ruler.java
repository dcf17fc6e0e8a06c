/*
 * Measures the straight-line distance between two map cells by press-and-drag, and otherwise marks
 * the cell under the cursor. The mouse handlers store cell locations in three Point fields and ask
 * the map view to repaint. draw and updateDropBar read those same fields and show a vector and a
 * distance once both a press cell and a drag cell exist. Releasing the button clears the
 * measurement, and cancel unselects the toggle button given to the constructor.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JToggleButton;

public class MapInstrument_Ruler extends MapInstrument_Default {
    /**
     * Only buildDropBar assigns this, so buildDropBar must run before updateDropBar reads it.
     */
    private MapInstrumentDropBar_Message _dropBar;
    /**
     * _clickAt and _dragAt are the two ends of the measured segment and are reset by clear;
     * _mouseAt is the hover cell, which clear leaves alone.
     */
    private Point _mouseAt, _clickAt, _dragAt;
    private final JToggleButton _button;

    public MapInstrument_Ruler(GenericMapView mapView, JToggleButton button) {
        super(mapView);
        this._button = button;
        this.clear();
    }

    @Override
    public String getName() {
        return "Ruler";
    }

    @Override
    public boolean cancel() {
        this._button.setSelected(false);
        return true;
    }

    private static String formatDefaultMessage() {
        return "Click and drag to measure a linear distance";
    }

    @Override
    public MapInstrumentDropBar_Abstract buildDropBar() {
        _dropBar = new MapInstrumentDropBar_Message(this, true);
        _dropBar.assignMessage(formatDefaultMessage());
        return _dropBar;
    }

    private void clear() {
        this._clickAt = null;
        this._dragAt = null;
    }

    @Override
    protected void leftPressedLogic(MouseEvent me) {
        this._clickAt = resolveLocation_Cell(me, true);
    }

    @Override
    protected void leftReleasedLogic(MouseEvent me) {
        clear();
        accessMapView().refresh();//Notice: erase if present
    }

    @Override
    protected void mouseMovedLogic(MouseEvent me) {
        _mouseAt = resolveLocation_Cell(me, true);
        accessMapView().repaint_Instrument();
    }

    @Override
    protected void mouseDraggedLogic(MouseEvent me) {
        // With the hover cell nulled, draw shows nothing after the release clears the segment,
        // until the next plain mouse move sets the hover cell again.
        this._mouseAt = null;
        this._dragAt = resolveLocation_Cell(me, true);
        accessMapView().refresh();//Notice: draw if present
    }

    @Override
    public void draw(Graphics2D g2, GenericMapView mapView) {
        if (this._clickAt != null && this._dragAt != null) {
            D20ImageEffects.drawTargetVector(g2, mapView, this._clickAt, this._dragAt);
        } else {
            if (this._mouseAt != null) {
                D20ImageEffects.drawOriginOfVector(g2, mapView, mapView.getCellBounds(this._mouseAt));
            }
        }
    }

    @Override
    public void updateDropBar() {
        if (this._clickAt != null && this._dragAt != null) {
            AbstractApp app = accessMapView().accessApp();
            // Both ends are cell coordinates, and the app's diagonal setting decides how diagonal
            // steps count toward the distance.
            final int distance = MapObjectMovementModel.resolveDistance(this._clickAt, this._dragAt, app.accessCountDiagonalAsExtra());
            _dropBar.assignMessage("Distance " + app.formatUnits(distance));
        } else {
            String defaultMessage = formatDefaultMessage();
            // Comparing first avoids reassigning the same default text on every update while no
            // measurement is in progress.
            if (!_dropBar.accessMessage().equals(defaultMessage)) {
                _dropBar.assignMessage(defaultMessage);
            }
        }
    }
}
