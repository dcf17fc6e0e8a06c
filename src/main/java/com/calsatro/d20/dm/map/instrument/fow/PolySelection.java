package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.common.geometry.Polygon;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The fog of war Regions selected in the instrument, in the order they were selected. Listeners
 * hear every change with a copy of the new selection.
 */
public final class PolySelection {

	public interface Listener {
		void updated(List<Polygon> polygons);
	}

	private final LinkedList<Polygon> _polygons = new LinkedList<>();
	private final List<Listener> _listeners = new ArrayList<>();
	/**
	 * Top-left of the selection in world space, set from the Regions' bounds whenever the
	 * selection changes and moved along with drags.
	 */
	private final Point2D.Double _location = new Point2D.Double();

	public void addChangeListener(Listener listener) {
		_listeners.add(listener);
	}

	/**
	 * The live list; changing it directly skips the listeners.
	 */
	public List<Polygon> access() {
		return _polygons;
	}

	public LinkedList<Polygon> accessPolygons() {
		return _polygons;
	}

	/**
	 * Null when nothing is selected.
	 */
	public Polygon getFirst() {
		return _polygons.isEmpty() ? null : _polygons.getFirst();
	}

	public boolean isEmpty() {
		return _polygons.isEmpty();
	}

	int size() {
		return _polygons.size();
	}

	boolean contains(Polygon polygon) {
		return _polygons.contains(polygon);
	}

	void add(Polygon polygon) {
		if (null != polygon && !_polygons.contains(polygon)) {
			_polygons.add(polygon);
			changed();
		}
	}

	void remove(Polygon polygon) {
		if (_polygons.remove(polygon))
			changed();
	}

	void assign(List<Polygon> polygons) {
		_polygons.clear();
		for (Polygon polygon : polygons)
			if (null != polygon && !_polygons.contains(polygon))
				_polygons.add(polygon);
		changed();
	}

	void clear() {
		if (!_polygons.isEmpty()) {
			_polygons.clear();
			changed();
		}
	}

	void reduceToFirst() {
		if (_polygons.size() > 1) {
			Polygon first = _polygons.getFirst();
			_polygons.clear();
			_polygons.add(first);
			changed();
		}
	}

	public Point2D.Double getLocation() {
		return _location;
	}

	public void translateBy(Point2D.Double delta) {
		_location.setLocation(_location.x + delta.x, _location.y + delta.y);
	}

	/**
	 * The union of the selected Regions' bounds in world space; empty when nothing is selected.
	 */
	public Rectangle2D.Double getDraggableBounds() {
		Rectangle2D.Double bounds = new Rectangle2D.Double();
		boolean first = true;
		for (Polygon polygon : _polygons) {
			Rectangle2D b = polygon.getBoundsTransformed();
			if (first) {
				bounds.setRect(b);
				first = false;
			} else
				Rectangle2D.union(bounds, b, bounds);
		}
		return bounds;
	}

	private void changed() {
		Rectangle2D.Double bounds = getDraggableBounds();
		_location.setLocation(bounds.getX(), bounds.getY());

		List<Polygon> copy = new ArrayList<>(_polygons);
		for (Listener listener : new ArrayList<>(_listeners))
			listener.updated(copy);
	}
}
