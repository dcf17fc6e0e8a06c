/*
 * Abstract map instrument that writes a cell id into the map's floor grid. A left press paints the
 * cell under the pointer, picks up its id with Ctrl or flood-fills from it with Shift. Dragging
 * then continues a plain-press stroke cell by cell, using _location to remember the last painted
 * cell, and a release ends the stroke. The grid layer comes from the judge's painted-above
 * preference (peekFloor or peekFloor0). The id being painted is static, so every painter instance
 * shares it. Subclasses supply the type name and react to a picked-up id.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapUtil;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 MapInstrument that facilitates painting floor cells.
 */
public abstract class MapInstrument_FloorPainter extends MapInstrument_Default {

	private final DM _dm;
	private final Console_Abstract _console;

	protected Point _location;
	protected ImageProvider _imgProvider;

	/**
	 * The cell under the pointer, which draw highlights. It is null when the pointer is off the
	 * grid.
	 */
	private Point _locationReticle;

	/**
	 * Static, so choosing an id in one painter changes it for all of them. _idChanged lets the
	 * next press repaint the same cell with the new id.
	 */
	private static short _idToPaint;
	private static boolean _idChanged;

	public MapInstrument_FloorPainter(final DM dm, final Console_Abstract console) {
		super(dm.accessMapView());
		_dm = dm;
		_console = console;
	}

	/**
	 Sets the id to be painted.
	 This has a <b>static scope</b>, meaning all instances of the this class share
	 the same id value.
	 */
	public void setIDToPaint(final short id) {
		_idChanged = true;
		_idToPaint = id;
	}

	public short getIDToPaint() {
		return _idToPaint;
	}

	@Override
	public boolean cancel() {
		return true;
	}

	@Override
	public Console_Abstract accessLinkedConsole() {
		return _console;
	}

	/**
	 * The returned array is written in place and indexed [y][x].
	 */
	private short[][] peekFloor() {
		if (_dm.accessPreferences().areCellsPaintedAbove()) {
			return accessMapView().accessMap().peekFloor();
		} else {
			return accessMapView().accessMap().peekFloor0();
		}
	}

	/**
	 * The layer a click on the map picks a cell id from: the judge's painted-above choice, the
	 * top layer for a player.
	 */
	public static short[][] peekFloor(GenericMapView mapView) {
		// Any app other than DM always gets the top layer.
		if (!(mapView.accessApp() instanceof DM) || ((DM) mapView.accessApp()).accessPreferences().areCellsPaintedAbove())
			return mapView.accessMap().peekFloor();
		return mapView.accessMap().peekFloor0();
	}

	@Override
	protected void leftPressedLogic(final MouseEvent me) {
		Point location = resolveLocation_Cell(me, false);
		GenericMapView mapView = accessMapView();
		if (location != null) {
			if (me.isControlDown()) {
				fetchID(location);
			} else if (me.isShiftDown()) {
				// Flood-fills from the clicked cell with the current id, then invalidates the
				// whole buffer.
				MapUtil.flood(peekFloor(), location, _idToPaint);
				mapView.makeBufferDirty();
				mapView.repaint();
			} else {
				// Skips a press on the cell painted last, unless the id has changed since then.
				if (!location.equals(_location) || _idChanged) {
					_idChanged = false;
					short[][] floor = peekFloor();
					// The cell is written and redrawn only when its id actually differs.
					if (floor[location.y][location.x] != _idToPaint) {
						floor[location.y][location.x] = _idToPaint;
						mapView.makeBufferDirty();
						mapView.repaint();
					}
					_location = location;
				}
			}
		} else if (_location != location) {
			_location = null;
			mapView.repaint_Instrument();
		}
	}

	@Override
	protected void leftReleasedLogic(final MouseEvent me) {
		_location = null;
	}

	@Override
	protected void mouseMovedLogic(final MouseEvent me) {
		Point location = resolveLocation_Cell(me, false);
		_locationReticle = location;
		accessMapView().repaint_Instrument();
	}

	@Override
	protected void mouseDraggedLogic(final MouseEvent me) {
		// Only a plain press on a cell sets _location. Ctrl and Shift presses leave it null, so
		// those drags do not paint.
		if (null == _location) {
			return;
		}

		GenericMapView mapView = accessMapView();
		_locationReticle = resolveLocation_Cell(me, false);

		if (_locationReticle != null) {
			// Only the cell under each drag event is painted, with nothing filled in between
			// events. For example, moving from (3,4) to (4,4) writes cell (4,4) if its id differs
			// and moves _location there.
			if (!_locationReticle.equals(_location)) {
				short[][] floor = peekFloor();
				if (floor[_locationReticle.y][_locationReticle.x] != _idToPaint) {
					floor[_locationReticle.y][_locationReticle.x] = _idToPaint;
					mapView.makeBufferDirty();
					mapView.repaint();
				} else {
					mapView.repaint_Instrument();
				}
				_location = _locationReticle;
			}
		} else {
			// Leaving the grid ends the stroke, and coming back does not resume it until the next
			// press.
			if (_location != _locationReticle) {
				_location = null;
			}
			mapView.repaint_Instrument();
		}
	}

	@Override
	public void draw(Graphics2D g2, GenericMapView mapView) {
		if (_locationReticle != null) {
			Rectangle bounds = mapView.getCellBounds(_locationReticle.x,
					_locationReticle.y);
			g2.setColor(D20LF.C.Map.guide());
			g2.fillRect(bounds.x,
					bounds.y,
					bounds.width,
					bounds.height);
		}
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_Message dropBar =
				new MapInstrumentDropBar_Message(this, true);
		dropBar.assignMessage("Click and drag to paint; Ctrl-Click to pick up a color; Shift-Click to flood fill");
		return dropBar;
	}

	private void fetchID(final Point location) {
		// Reads from the same layer that painting writes to. setIDToPaint also sets _idChanged.
		short id = peekFloor()[location.y][location.x];
		setIDToPaint(id);
		recognizeFetchedID();
	}

	/** Executed when the console must be updated to reflect the fetched ID.
	 (as a result of a Ctrl+Click) */
	protected abstract void recognizeFetchedID();

	protected abstract String peekType();

	@Override
	public String getName() {
		// For example, a peekType of "Tile" gives the name "Paint Tiles".
		return "Paint " + peekType() + 's';
	}
}
