/*
 * A map-editing mode in which the DM shows or hides grid squares of a per-map boolean layer (true
 * marks a hidden square) and the fog-of-war polygons under them. A left press stores a map
 * location, drags update a second corner, and the release writes `_mode` into every covered
 * square, sets polygon visibility, refreshes the view and broadcasts the map to players.
 * `MapControlArea` provides the console buttons that create or remove the layer and fill it
 * entirely, and it rebuilds itself after each change. Show/Hide radio buttons and the TAB key
 * switch `_mode`.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.lf.win.MGWinUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

public final class EasyMode extends ModeBase {
	private static final Logger Log = Logger.getLogger(EasyMode.class);

	/**
	 * Used to save the easyFOW preference and to broadcast map changes after a stroke.
	 */
	private final DM _dm;

	EasyMode(DM dm, MapInstrument_FogOfWar instrument) {
		super(instrument);
		_dm = dm;
		// `_mode` is the value written into squares: false reveals and true hides, matching the
		// Show and Hide radio buttons.
		_mode = false; // Show first

		// Created once and reused. `updateDropbarText` replaces its HTML each time the dropbar is
		// shown or the mode changes.
		_textDrop = LAF.Text.htmlDropBar("");
	}

	@Override
	public JComponent buildConsole() {
		_areaConsole = Box.createVerticalBox();
		// Kept in a field so `recognizeMapChanged` can rebuild its buttons when a different map is
		// loaded.
		_mapControlArea = new MapControlArea(accessMapView(), _instrument);

		JComponent area = LAF.Area.clear();
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(wrap(_mapControlArea));

		class RestoreEasyAction extends AbstractAction {
			RestoreEasyAction() {
				super("Disable Advanced Fog of War");
			}

			@Override
			public void actionPerformed(ActionEvent ae) {
				// The preference is persisted before the console rebuilds its content, so the
				// rebuilt console and later sessions both see it.
				_dm.accessPreferences().assignBoolean("easyFOW", true);
				_dm.savePreferences();
				_instrument._console.establishContent();
			}
		}
		area.add(LAF.Button.alternate(new RestoreEasyAction()), BorderLayout.SOUTH);
		return area;
	}

	public JComponent peekConsoleArea() {
		return _areaConsole;
	}

	/**
	 * Console buttons for the current map. Labels and enabled states are computed when the content
	 * is built, so every action that changes the layer calls `establishContent` to rebuild it.
	 */
	public static class MapControlArea extends JComponent {
		private final DMMapView _mapView;
		private final MapInstrument_FogOfWar _instrumentFoW;

		public MapControlArea(DMMapView mapView, MapInstrument_FogOfWar instrument) {
			_mapView = mapView;
			_instrumentFoW = instrument;
			setLayout(new BorderLayout());

			establishContent();
		}

		private void ensureInstrument() {
			// Reassigns the fog-of-war instrument to the console view after a button changes the
			// layer.
			_mapView.accessConsoleView().assignInstrument(_instrumentFoW);
		}

		private void broadcast() {
			// The cast assumes the map view belongs to a `DM` application. Players receive the
			// updated map through `broadcastMap`.
			AbstractApp<?> app = _mapView.accessApp();
			((DM) app).broadcastMap(false, false);
		}

		private JComponent buildContent() {
			// Captured once per build. Without a map, every action is created disabled.
			final boolean hasMap = _mapView.hasMap();

			abstract class AbstractEasyAction extends AbstractAction {
				private final String _type;

				AbstractEasyAction(String type, String tooltip) {
					super(type + " Easy Fog of War");

					_type = type;

					putValue(SHORT_DESCRIPTION, tooltip);
					setEnabled(hasMap);
				}

				@Override
				public final void actionPerformed(ActionEvent ae) {
					if (!D20LF.Dlg.showConfirmation((Component) ae.getSource(), _type + " all Easy Fog of War on this Map?"))
						return;

					DMMapModel map = _mapView.accessMap();

					this.apply(map);

					_mapView.repaintFloor();
					establishContent();
					_mapView.accessConsoleView().updateMapDependentGumps();
					broadcast();
					ensureInstrument();
				}

				protected abstract void apply(DMMapModel map);
			}

			final Action action;

			class EstablishEasyAction extends AbstractEasyAction {
				EstablishEasyAction() {
					super("Create", "Creates the Easy Fog of War layer for this Map");
				}

				protected void apply(DMMapModel map) {
					map.establishEasyFOW();
				}
			}

			if (hasMap) {
				final boolean[][] easyFOW = _mapView.accessMap().peekEasyFOW();

				class DismantleEasyAction extends AbstractEasyAction {
					DismantleEasyAction() {
						super("Remove", "Removes the Easy Fog of War layer for this Map");
					}

					@Override
					protected void apply(DMMapModel map) {
						map.dismantleEasyFOW();
					}
				}

				// A map with no layer array gets Create, and a map that has one gets Remove.
				action = hasMap && null != easyFOW ? new DismantleEasyAction() : new EstablishEasyAction();
			} else
				action = new EstablishEasyAction();

			class AllAction extends AbstractAction {
				private final boolean _modeToApply;

				private final String _type;

				AllAction(String type, boolean mode) {
					super(type + " All Easy");

					_type = type;
					this.putValue(SHORT_DESCRIPTION, type + " all the Easy Fog of War squares");
					_modeToApply = mode;
					// Evaluated only at construction. A button stays disabled until the next
					// rebuild, even if squares change through mouse strokes.
					setEnabled(hasMap && !isAllAlready());
				}

				/**
				 * A missing layer counts as "already all", which disables both fill buttons. The
				 * scan uses row 0's width for every row and stops at the first square that
				 * differs, so one revealed square in a hidden grid enables Hide All.
				 */
				private boolean isAllAlready() {
					boolean[][] easyFOW = _mapView.accessMap().peekEasyFOW();
					if (null == easyFOW)
						return true;

					for (int y = easyFOW.length; y-- > 0;)
						for (int x = easyFOW[0].length; x-- > 0;)
							if (easyFOW[y][x] != _modeToApply)
								return false;
					return true;
				}

				@Override
				public final void actionPerformed(ActionEvent ae) {
					if (!D20LF.Dlg.showConfirmation((Component) ae.getSource(), _type + " all Easy Fog of War squares on this Map?"))
						return;

					// Relies on the layer existing, which the enabled check guarantees only as of
					// the last rebuild.
					boolean[][] easyFOW = _mapView.accessMap().peekEasyFOW();
					for (int y = easyFOW.length; y-- > 0;)
						for (int x = easyFOW[0].length; x-- > 0;)
							easyFOW[y][x] = _modeToApply;

					_mapView.repaintFloor();

					establishContent();

					broadcast();

					ensureInstrument();
				}
			}

			// Show writes false and Hide writes true, the same meaning as `_mode`.
			Action[] allActions = new Action[] { new AllAction("Show", false), new AllAction("Hide", true) };
			JComponent areaAlls = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
			for (Action actionAll : allActions)
				areaAlls.add(LAF.Button.common(actionAll));

			VerticalFlowLayout layout = new VerticalFlowLayout(VerticalFlowLayout.TOP);
			layout.setHgap(0);
			layout.setVgap(2);

			JComponent area = LAF.Area.clear(layout);
			area.add(LAF.Button.common(action));
			area.add(areaAlls);

			return area;
		}

		public void establishContent() {
			// Replaces the whole content rather than updating the buttons, because the
			// Create/Remove choice and the enabled flags are fixed when each action is
			// constructed.
			this.removeAll();
			this.add(buildContent());
			MGWinUtil.forceValidate(this);
			repaint();
		}
	}

	/**
	 * Puts the supplied controls above a help text. The help text sits in a scroll pane with no
	 * horizontal scrollbar, so it scrolls vertically only.
	 */
	public static JComponent wrap(JComponent content) {
		HTMLBuilder msg = new HTMLBuilder();
		msg.append("Easy Fog of War is a grid square based approach to hiding and revealing the map.").ulOn().li().append("If a Map doesn't have Easy FoW, click the ").bold("Create Easy Fog of War").append(" button.");
		msg.li().append("Easy FoW has two modes, ").bold("Show").append(" and ").bold("Hide").append(". Press ").bold("TAB").append(" to quickly toggle between the modes");
		msg.li().append("Press or drag on the Map to either show or hide the Easy FoW Squares based on the current mode.");
		msg.append("Players will see the Map updated automatically.");
		msg.li().append("Maps with Advanced Fog of War are compatible with Easy FoW and the Regions will show or hide accordingly.");
		msg.ulOff();

		JEditorPane html = LAF.Text.html(msg.conclude());

		JComponent area = LAF.Area.clear(new BorderLayout(0, 2));

		JScrollPane sPane = LAF.Area.sPane(html, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);
		area.add(content, BorderLayout.NORTH);
		area.add(sPane);

		return area;
	}

	@Override
	public String getName() {
		return "Easy FOW";
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder html) {
	}

	/**
	 * Both corners are in map coordinates from `resolveMapLocationFromPixelLocation`. A null
	 * `_dragAt` means the mouse has not moved since the press.
	 */
	private Point2D.Float _pressAt = null;
	private Point2D.Float _dragAt = null;
	private JRadioButton _buttonShow;
	private JRadioButton _buttonHide;
	private JComponent _areaToggles;
	private JComponent _areaConsole;
	private MapControlArea _mapControlArea;
	private boolean _mode;
	private final JEditorPane _textDrop;

	/**
	 * Builds a rectangle with non-negative width and height from two corners given in any order.
	 */
	private static Rectangle normalize(Point a, Point b) {
		return new Rectangle(
				Math.min(a.x, b.x),
				Math.min(a.y, b.y),
				Math.abs(b.x - a.x),
				Math.abs(b.y - a.y));
	}

	private static Rectangle2D.Float normalize(Point2D.Float a, Point2D.Float b) {
		return new Rectangle2D.Float(
				Math.min(a.x, b.x),
				Math.min(a.y, b.y),
				Math.abs(b.x - a.x),
				Math.abs(b.y - a.y));
	}

	/**
	 * Both `_pressAt` and `_dragAt` must be non-null here.
	 */
	private Point2D.Float peekTopLeft() {
		return new Point2D.Float(
				Math.min(_pressAt.x, _dragAt.x),
				Math.min(_pressAt.y, _dragAt.y));
	}

	private Point2D.Float peekBottomRight() {
		return new Point2D.Float(
				Math.max(_pressAt.x, _dragAt.x),
				Math.max(_pressAt.y, _dragAt.y));
	}

	@Override
	public void draw(Graphics2D g2) {
		if (null != _pressAt && null != _dragAt) {
			Point2D.Float a = this.peekTopLeft();
			Point2D.Float b = this.peekBottomRight();

			a.x = (float) Math.floor(a.x);
			a.y = (float) Math.floor(a.y);
			b.x = (float) Math.ceil(b.x);
			b.y = (float) Math.ceil(b.y);

			DMMapView mapView = accessMapView();
			Point from = mapView.resolvePixelLocationFromMapLocation(a);
			Point to = mapView.resolvePixelLocationFromMapLocation(b);

			g2.setColor(Color.YELLOW);
			g2.draw(normalize(from, to));
		}
		super.draw(g2);
	}

	@Override
	public void leftPress(MouseEvent me) {
		DMMapView mapView = this.accessMapView();
		// Without a map, nothing is recorded, so the matching release applies nothing.
		if (mapView.hasMap())
			_pressAt = mapView.resolveMapLocationFromPixelLocation(me.getPoint());
	}

	@Override
	public void leftRelease(MouseEvent me) {
		if (null != _pressAt)
			apply();

		// Cleared on every release so the next stroke starts fresh and `draw` stops showing the
		// outline.
		_pressAt = null;
		_dragAt = null;
		repaintInstrument();
	}

	private void apply() {
		// For a plain click, the press point doubles as the second corner. It must be set before
		// `applyPolygons`, which reads both corners.
		final boolean drag = null != _dragAt;

		if (!drag)
			_dragAt = _pressAt;

		// Casting truncates, so each corner selects the square containing it. For example, (5.1,
		// 3.2) becomes square (5, 3), and the loops below include both ends.
		Point from = new Point((int) Math.min(_pressAt.x, _dragAt.x), (int) Math.min(_pressAt.y, _dragAt.y));
		Point to = new Point((int) Math.max(_pressAt.x, _dragAt.x), (int) Math.max(_pressAt.y, _dragAt.y));
		// The indices are clamped into 0..size-1, so a stroke that runs off the map edge still
		// changes only squares inside the grid. If the stroke lies entirely outside the grid, the
		// loops simply do not run.
		if (from.x < 0)
			from.x = 0;
		if (from.y < 0)
			from.y = 0;

		GenericMapModel map = this.accessMapView().accessMap();
		Dimension size = map.getSize();
		if (to.x >= size.width)
			to.x = size.width - 1;
		if (to.y >= size.height)
			to.y = size.height - 1;

		// Without a layer array no squares change, but polygons are still processed below.
		boolean[][] easyFOW = map.peekEasyFOW();
		if (null != easyFOW)
			for (int y = from.y; y <= to.y; y++) {
				for (int x = from.x; x <= to.x; x++)
					easyFOW[y][x] = _mode;
			}

		applyPolygons(map, drag);

		accessMapView().accessConsoleView().updateMapDependentGumps();
		this.repaintMapView();
		_dm.broadcastMap(false, false);

		Log.debug("Apply from: " + from + " to: " + to);
	}

	private void applyPolygons(GenericMapModel map, final boolean drag) {
		// A drag changes every polygon the stroke rectangle touches. A click collects the polygons
		// under it, with doors queued ahead of the others.
		final LinkedList<Polygon> polygons = map.getFOWPolygons();

		Point2D.Float topLeft = peekTopLeft();
		Point2D.Float bottomRight = peekBottomRight();

		// A click yields a zero-size rectangle, which intersects nothing, so it is widened by 0.01
		// map units.
		if (topLeft.equals(bottomRight)) {
			bottomRight.x += 0.01;
			bottomRight.y += 0.01;
		}

		final Rectangle2D.Float hit = normalize(topLeft, bottomRight);

		boolean hasDoor = false;
		final LinkedList<Polygon> hits = new LinkedList<Polygon>();
		// Each polygon is reduced to a shape through `GenericMapView.normalize` before the
		// intersection test.
		for (Polygon polygon : polygons) {
			Shape shape = GenericMapView.normalize(polygon);

			if (shape.intersects(hit))
				if (drag)
					polygon.setVisible(_mode);
				else
					// Not a drag
					if (polygon.isDoor()) {
						hasDoor = true;
						hits.addFirst(polygon);
					} else {
						hits.addLast(polygon);
					}
		}

		if (!_draggedOccurred) {
			// Not a drag
			for (Polygon polygon : hits) {
				if (hasDoor && !polygon.isDoor())
					break;

				polygon.setVisible(_mode);
				// Other polygons underneath also count, but not for a drag
			}
		}
	}

	@Override
	public void rightPress(MouseEvent me) {
	}

	@Override
	public void rightRelease(MouseEvent me) {
	}

	@Override
	public void mouseMove(MouseEvent me) {

	}

	@Override
	public void mouseDrag(MouseEvent me) {
		DMMapView mapView = this.accessMapView();
		if (mapView.hasMap()) {
			_dragAt = mapView.resolveMapLocationFromPixelLocation(me.getPoint());
			this.repaintInstrument();
		}
	}

	@Override
	public void mouseWheel(MouseWheelEvent mwe) {
	}

	@Override
	public boolean action(KeyStroke key) {
		// Assumes the radio buttons already exist, which happens once either dropbar content has
		// been requested. The selected radio button is kept in step with `_mode`.
		if (key.equals(HotKeys.ksTAB)) {
			_mode = !_mode;
			if (_mode)
				_buttonHide.setSelected(true);
			else
				_buttonShow.setSelected(true);
			updateDropbarText();
		} else if (key.equals(HotKeys.ksTOGGLE_MODE))
			this.setMode(_instrument.getVisibilityMode());

		// Always false, whichever key arrived.
		return false;
	}

	@Override
	public void exit() {
		// Drops any stroke in progress so a later return to this mode does not resume it.
		_pressAt = null;
		_dragAt = null;
	}

	@Override
	public boolean interceptCancel() {
		// Consumes the cancel only while a drag is underway. A press without movement is left for
		// other handlers.
		if (null == _dragAt)
			return false;

		_pressAt = null;
		_dragAt = null;
		this.repaintInstrument();
		return true;
	}

	/**
	 * Radio buttons that set `_mode` directly. Their initial selection follows the current
	 * `_mode`.
	 */
	private void establishSharedContent() {
		class GoShowAction extends AbstractAction {
			GoShowAction() {
				super("Show");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				_mode = false;
				updateDropbarText();
			}
		}
		_buttonShow = LAF.Radio.dialog(new GoShowAction());

		class GoHideAction extends AbstractAction {
			GoHideAction() {
				super("Hide");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				_mode = true;
				updateDropbarText();
			}
		}
		_buttonHide = LAF.Radio.dialog(new GoHideAction());

		ButtonGroup group = new ButtonGroup();
		group.add(_buttonShow);
		group.add(_buttonHide);

		if (_mode)
			_buttonHide.setSelected(true);
		else
			_buttonShow.setSelected(true);

		_areaToggles = LAF.Area.clear(new GridLayout(1, 2, 2, 2));
		_areaToggles.add(_buttonShow);
		_areaToggles.add(_buttonHide);
	}

	private JComponent peekShared() {
		// Built lazily on first use, then the same component is returned for both the shown and
		// hidden dropbar. Swing moves it into whichever container adds it last.
		if (null == _areaToggles)
			establishSharedContent();
		return _areaToggles;
	}

	@Override
	public JComponent peekDropbarContentShown() {
		JComponent area = LAF.Area.clear(new BorderLayout(0, 4));
		area.add(peekShared(), BorderLayout.NORTH);

		// Refreshed on every call so the shared `_textDrop` holds current text before it is placed
		// in the new area.
		updateDropbarText();

		area.add(_textDrop, BorderLayout.SOUTH);

		return area;
	}

	private void updateDropbarText() {
		HTMLBuilder html = new HTMLBuilder();
		html.append("Click or drag to apply.").br();
		html.append("<b><font color=#F7FE2E>TAB</font></b> - Toggle Mode");
		_textDrop.setText(html.conclude());
	}

	@Override
	public JComponent peekDropbarContentHidden() {
		return peekShared();
	}

	@Override
	public void recognizeMapChanged(GenericMapView mapView) {
		// Depends on `buildConsole` having run first, because that call creates `_mapControlArea`.
		_mapControlArea.establishContent();
	}

	@Override
	public boolean peekShowPolygonTable() {
		// This mode works on squares and clicks, so it asks not to show the polygon table.
		return false;
	}
}
