package com.calsatro.d20.dm.map.menu;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.pc.PC;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;


/**
 * The player's popup for a right-click on the map away from any creature. The location is the
 * clicked pixel in the map view.
 */
public final class MapMenu_PC {

	private final PC _pc;
	private final Point _location;

	public MapMenu_PC(Point location, PC pc) {
		_location = location;
		_pc = pc;
	}

	public JPopupMenu getMenu() {
		JPopupMenu menu = new JPopupMenu();
		boolean hasMap = _pc.accessMapView().hasMap();

		AbstractAction[] actions = { new PingAction(), new CenterAction() };
		for (AbstractAction action : actions) {
			action.setEnabled(hasMap);
			menu.add(D20LF.Mn.menuItem(action));
		}

		return menu;
	}

	/**
	 * The stored ping colour; the first ping stores red, as a click in ping mode does.
	 */
	static Color resolvePingColor(AbstractApp<?> app) {
		Color color = (Color) app.accessPreferences().accessObject("mapPingColor");
		if (null == color) {
			color = Color.RED;
			app.accessPreferences().assignObject("mapPingColor", color);
			app.savePreferences();
		}
		return color;
	}

	/**
	 * Asks the judge to ping the clicked point for everyone.
	 */
	private class PingAction extends AbstractAction {
		private PingAction() {
			super("Ping Here");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			Color color = resolvePingColor(_pc);
			Point2D.Float at = _pc.accessMapView().resolveMapLocationFromPixelLocation(_location);
			_pc.accessStub().createMapPing(new Point2D.Double(at.x, at.y), color);
		}
	}

	private class CenterAction extends AbstractAction {
		private CenterAction() {
			super("Center Here");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			Point cell = _pc.accessMapView().getCellCoordIncludingOutOfBounds(_location);
			_pc.accessMapConsoleView().centerOver(cell);
		}
	}
}
