/*
 * Holds one map view's display settings: a zoom index into the ZOOMS pixel table, a focus point,
 * grid visibility with a separately stored previous grid state, and a step multiplier for focus
 * moves. getPixelsPerCell combines the current zoom entry with the grid scale of the application's
 * map view, reached through the Rules singleton, so its result depends on global state as well as
 * this object.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.Rules;

import java.awt.Point;
import java.io.Serializable;

public final class GenericMapViewState implements Serializable {
    private static final long serialVersionUID = 1140490728299289999L;
    private static final int DEFAULT_PIX_PER_CELL = 32;

    public static final int[] ZOOMS = new int[]{1, 2, 4, 6, 8, 10, 12, 14, 16, 20, 24, 32, 40, 44, 48, 52, 56, 64, 72, 80, 88, 96, 104, 112, 120, 128, 136, 144, 152, 160, 168, 176, 184, 192, 200, 208, 216, 222, 230, 238, 246, 256, 320, 384};

    /**
     * ZOOMS has 44 entries, so the default index is 22, which selects 104 pixels.
     */
    private int _zoomLevel = ZOOMS.length / 2;

    private Point _focus = null;

    private boolean _isGridVisible = true;
    private boolean _previousGridState;
    private int _deltaMapJump = 1;

    /**
     * gives the number of pixels that non-odd gridded cell will occupy
     */
    public int getPixelsPerCell() {
        // Integer division by the grid scale, floored at 1: level 22 with scale 2 gives 104 / 2 =
        // 52, while level 0 with scale 2 gives 1 / 2 = 0, which is raised to 1.
        return Math.max(ZOOMS[_zoomLevel] / Rules.getInstance().getAbstractApp().accessMapView().getGridScale(), 1);
    }

    public int getZoom() {
        return _zoomLevel;
    }

    public void setZoom(int zoom) {
        if (zoom > ZOOMS.length - 1) {
            zoom = ZOOMS.length - 1;
        }

        // Levels above the last index clamp to 43, and anything below 0 becomes 0.
        _zoomLevel = Math.max(zoom, 0);
    }

    public boolean isZoomedOut() {
        return _zoomLevel == 0;
    }

    public boolean isZoomedIn() {
        return _zoomLevel == ZOOMS.length - 1;
    }

    public Point getFocus() {
        // A missing focus is lazily replaced by (-1, -1), so callers never receive null from this
        // getter.
        if (_focus == null)
            _focus = new Point(-1 , -1);
        return _focus;
    }

    public void setFocus(Point focus) {
        this._focus = focus;
    }

    public boolean isGridVisible() {
        return _isGridVisible;
    }

    public void setGridVisible(boolean visible) {
        _isGridVisible = visible;
    }

    public boolean previousGridState() {
        return _previousGridState;
    }

    public void setPreviousGridState(boolean visible) {
        _previousGridState = visible;
    }

    public int getMapJumpDelta() {
        return _deltaMapJump;
    }

    public void setMapJumpDelta(int delta) {
        _deltaMapJump = delta;
    }

    public void translate(int dx, int dy) {
        // Each step is scaled by the jump delta, so with a delta of 5 a call with dx = 1 moves the
        // focus 5 units.
        _focus.translate(dx * _deltaMapJump, dy * _deltaMapJump);
    }

    @Override
    public String toString() {
        return "Focus=" + _focus;
    }
}
