/*
 * Targets one grid cell, given by integer coordinates and an optional map name. It has a fixed
 * name, a 10 by 10 image and a one-cell footprint. getTarget uses the Rules singleton's
 * application to find what currently lies on that cell of the map being shown.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class Target_Cell extends Target_Abstract {

	private int _targetX;

	private int _targetY;

	/**
	 * May be null, in which case getTarget accepts whatever map is being shown.
	 */
	private String _mapName;

	public Target_Cell(int targetX, int targetY, String mapName) {
		_targetX = targetX;
		_targetY = targetY;
		_mapName = mapName;
	}

	public String declareName() {
		return "the ground";
	}

	public Image declareImage(ImageProvider in) {
		// A 10 by 10 ARGB image, made without using the ImageProvider.
		return JAdvImageFactory.newImageARGB(10, 10);
	}

	public int getTargetX() {
		return _targetX;
	}

	public int getTargetY() {
		return _targetY;
	}

	/**
	 * What lies on the cell of the map being shown: the first marker over it, else the first
	 * template covering it, else null (the bare ground). Null too when another map is shown.
	 */
	public Object getTarget() {
		AbstractApp app = Rules.getInstance().getAbstractApp();
		if (null == app || null == app.accessMapView())
			return null;
		GenericMapModel map = app.accessMapView().accessMap();
		if (null == map || (null != _mapName && !_mapName.equals(map.getName())))
			return null;

		// Markers are tested at the cell's center, so cell (3, 4) checks point (3.5, 4.5), while
		// templates are matched against the cell's corner point (3, 4).
		Point2D.Float center = new Point2D.Float(_targetX + 0.5f, _targetY + 0.5f);
		if (null != map.accessMarkers()) {
			for (MapMarker marker : map.accessMarkers()) {
				if (marker.isBeneath(center))
					return marker;
			}
		}
		Point2D cell = new Point2D.Double(_targetX, _targetY);
		if (null != map.getTemplates()) {
			for (MapTemplate template : map.getTemplates()) {
				if (template.accessCells().contains(cell))
					return template;
			}
		}
		return null;
	}

	public String getMapName() {
		return _mapName;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public Rectangle accessFootprint()
	{
		// Width and height of one, so the footprint covers exactly this cell.
		return new Rectangle(_targetX, _targetY, 1, 1);
	}
}
