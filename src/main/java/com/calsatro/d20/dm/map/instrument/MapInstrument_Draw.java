/*
 * Draws or erases wall and door segments between map grid vertices. A left press records a start
 * vertex in _penFrom, and moving the mouse tracks the vertex under the pointer as the reticle. A
 * release on a different vertex sets _penTo and calls apply, which removes the wall spanning that
 * segment or adds one made by the current Builder, then refreshes the linked console and dirties
 * only the wall buffer. The mode is set through assignToWall, assignToDoor or assignToEraser, and
 * the instrument starts in erase mode with no builder. draw renders the reticle, a preview of the
 * pending segment and any externally selected walls in red.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.wall.GenericMapDoor;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Draw;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class MapInstrument_Draw extends MapInstrument_Default {

	private final Console_Draw _console;
	/**
	 * Starts true. While it is set, apply removes walls instead of adding them. assignToEraser
	 * leaves _builder untouched, so the preview still shows the last wall or door shape.
	 */
	private boolean _isErasing;

	/**
	 * Stays null until assignToWall or assignToDoor. While it is null no preview is drawn, and
	 * those two methods are the only ones that clear _isErasing, so apply never builds through a
	 * null builder.
	 */
	private Builder _builder;
	private Point _penFrom;
	private Point _penTo;

	private Point _locationReticle;
	private GenericMapWall[] _selectedWalls;

	public MapInstrument_Draw(final DM dm, final Console_Draw console) {
		super(dm.accessMapView());
		_console = console;
		_isErasing = true;
	}

	@Override
	public String getName() {
		return "Draw Walls & Doors";
	}

	@Override
	public boolean cancel() {
		return true;
	}

	@Override
	public Console_Abstract accessLinkedConsole() {
		return _console;
	}

	@Override
	protected void leftPressedLogic(final MouseEvent me) {
		// A press that resolves no vertex clears the start, so the following release creates
		// nothing.
		Point location = resolveLocation_Vertex(me, false);
		if (location != null) {
			if (location.equals(_penFrom) == false) {
				_penFrom = location;
			}
		} else {
			// reset the starting spot
			_penFrom = null;
		}
	}

	@Override
	protected void leftReleasedLogic(final MouseEvent me) {
		Point location = resolveLocation_Vertex(me, false);
		// Each press-release pair yields at most one segment, because both pen points are cleared
		// right after.
		createLine(location);

		_penFrom = null;
		_penTo = null;
		accessMapView().repaint_Instrument();
	}

	@Override
	protected void mouseMovedLogic(final MouseEvent me) {
		Point location = resolveLocation_Vertex(me, false);
		_locationReticle = location;
		accessMapView().repaint_Instrument();
	}

	private void createLine(Point location) {
		// Example: press at vertex (2,3) and release at (5,3) applies the segment (2,3)-(5,3).
		// Releasing on (2,3) itself, or away from any vertex, only repaints.
		if ((location != null) && (_penFrom != null) &&
				(location.equals(_penFrom) == false)) {
			_penTo = location;
			apply();
			_penFrom = location;
			accessMapView().repaint_Instrument();
		} else {
			accessMapView().repaint_Instrument();
		}
	}

	@Override
	protected void mouseDraggedLogic(final MouseEvent me) {
		Point location = resolveLocation_Vertex(me, false);
		_locationReticle = location;
		accessMapView().repaint_Instrument();
	}

	private void draw_FakeWall(Graphics2D g2,
							   int x1,
							   int y1,
							   int x2,
							   int y2) {
		// Zero-length segments, where the start equals the pointer vertex, are not previewed.
		if (_builder != null && (x1 != x2 || y1 != y2)) {
			_builder.build(x1, y1, x2, y2).draw(g2, accessMapView(), false);
		}
	}

	@Override
	public void draw(Graphics2D g2, final GenericMapView mapView) {
		// Works on a copy so that the colour changes below do not leak into the caller's
		// Graphics2D. The finally block disposes the copy.
		g2 = (Graphics2D) g2.create();
		try {
			if (_locationReticle != null) {
				Rectangle r = mapView.getCellBounds(
						_locationReticle.x,
						_locationReticle.y);
				// Shifting by half the size centres the rectangle on the cell bounds' corner. For
				// example, a 40x40 cell at (80,120) becomes (60,100).
				r.x -= (r.width / 2);
				r.y -= (r.height / 2);
				D20ImageEffects.drawOriginOfVector(g2, accessMapView(), r);
			}
			// The preview runs from the pressed vertex to the current reticle, and is drawn only
			// while a start vertex is held.
			if (_penFrom != null && _locationReticle != null) {
				g2.setColor(D20LF.C.Map.guide());
				draw_FakeWall(g2,
						_penFrom.x,
						_penFrom.y,
						_locationReticle.x,
						_locationReticle.y);
			}
			if (_selectedWalls != null) {
				g2.setColor(Color.RED);
				for (int i = 0; i < _selectedWalls.length; i++) {
					_selectedWalls[i].draw(g2, mapView, false);
				}
			}
		} finally {
			g2.dispose();
		}
	}

	private void apply() {
		GenericMapView mapView = accessMapView();
		// The cast relies on the DM's map view holding a DMMapModel.
		DMMapModel map = (DMMapModel) mapView.accessMap();
		if (_isErasing) {
			map.removeWall(_penFrom.x, _penFrom.y, _penTo.x, _penTo.y);
		} else {
			map.addWall(_builder.build(_penFrom.x, _penFrom.y, _penTo.x, _penTo.y));
		}
		// Refreshes the console so it reflects the changed walls. Only the wall layer of the
		// buffer is invalidated.
		_console.refresh();
		mapView.makeBufferDirty_WallsOnly();
	}

	/**
	 * These walls are outlined in red on every draw. Passing null stops the highlighting.
	 */
	public void assignSelectedWalls(GenericMapWall[] walls) {
		_selectedWalls = walls;
	}

	public void assignToWall() {
		_isErasing = false;
		_builder = new Builder_Wall();
	}

	public void assignToDoor() {
		_isErasing = false;
		_builder = new Builder_Door();
	}

	public void assignToEraser() {
		_isErasing = true;
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_Message dropBar = new MapInstrumentDropBar_Message(
				this, true);
		dropBar.assignMessage("Drag with left button to draw");
		return dropBar;
	}

	/**
	 * The same builder serves both the preview and apply, so the previewed shape matches the one
	 * that is added.
	 */
	private abstract class Builder {
		abstract protected GenericMapWall build(int x1, int y1, int x2, int y2);
	}

	private class Builder_Wall extends Builder {
		protected GenericMapWall build(int x1, int y1, int x2, int y2) {
			return new GenericMapWall(x1, y1, x2, y2);
		}
	}

	private class Builder_Door extends Builder {
		protected GenericMapWall build(int x1, int y1, int x2, int y2) {
			return new GenericMapDoor(x1, y1, x2, y2);
		}
	}

}
