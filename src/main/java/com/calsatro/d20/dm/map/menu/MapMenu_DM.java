/*
 * Builds the judge's right-click map popup with ping, center and broadcast actions, each enabled
 * only when the map view holds a map. The actions read the stored click pixel, converting it to
 * map or cell coordinates at the moment they run. The ping shares its colour lookup with the
 * player menu.
 */
package com.calsatro.d20.dm.map.menu;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.animation.MapAnimation_Focus;
import com.calsatro.d20.dm.DM;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

/**
 * The judge's popup for a right-click on the map away from any creature. The location is the
 * clicked pixel in the map view.
 */
public final class MapMenu_DM {
	private final DM _dm;
	private final Point _location;

	public MapMenu_DM(Point location, DM dm) {
		_location = location;
		_dm = dm;
	}

	public JPopupMenu getMenu() {
		JPopupMenu menu = new JPopupMenu();
		// Map presence is checked once, when the menu is built, and applies to all three actions.
		boolean hasMap = _dm.accessMapView().hasMap();

		AbstractAction[] actions = { new PingAction(), new CenterAction(), new BroadcastAction() };
		for (AbstractAction action : actions) {
			action.setEnabled(hasMap);
			menu.add(D20LF.Mn.menuItem(action));
		}

		return menu;
	}

	/**
	 * Pings the clicked point for the judge and every player, as a click in ping mode does.
	 */
	private class PingAction extends AbstractAction {
		private PingAction() {
			super("Ping Here");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// On first use this stores red as the ping colour and saves preferences.
			Color color = MapMenu_PC.resolvePingColor(_dm);
			GenericMapView mapView = _dm.accessMapView();
			Point2D.Float at = mapView.resolveMapLocationFromPixelLocation(_location);
			// The float map location is widened to double because both the animation and the
			// channel ping take a Point2D.Double.
			Point2D.Double l = new Point2D.Double(at.x, at.y);

			// The animation shows the ping on the judge's own view, while triggerMapPing on the
			// next line sends it to players.
			mapView.scheduleAnimation(new MapAnimation_Focus(l, color, MapAnimation_Focus.TYPE.CIRCLE), 1500);
			_dm.accessChannels().triggerMapPing(l, color);
			_dm.playSoundOnGMandPCs(D20Sound.ID.NEW_IN_INIT.getId());
		}
	}

	private class CenterAction extends AbstractAction {
		private CenterAction() {
			super("Center Here");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Clicks outside the map bounds still resolve to a cell, so centering works past the
			// map edge.
			Point cell = _dm.accessMapView().getCellCoordIncludingOutOfBounds(_location);
			_dm.accessMapConsoleView().centerOver(cell);
		}
	}

	private class BroadcastAction extends AbstractAction {
		private BroadcastAction() {
			super("Broadcast Map");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			_dm.broadcastGameAndMap();
		}
	}
}
