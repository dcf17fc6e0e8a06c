/*
 * Fog of war paint mode: the user picks a shape template in the console, a ghost polygon built
 * from it follows the mouse, and each left press adds a copy of the ghost to the front of the
 * map's fog of war polygon list. buildConsole establishes the first template and so creates the
 * ghost; until a template is established _ghostTemplate is null, and a press only shows an error.
 * The template buttons and the scale combo both rebuild the ghost through establishTemplate. After
 * a press or a Clear, the map's negative space is reset, the console table refreshed and the view
 * repainted.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.common.map.SpaceMap;
import com.calsatro.d20.dm.console.mapeditor.fow.AnglePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.CirclePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.CrossPolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.HalfPolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.HexagonPolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.OShapePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.PolygonCreateBase;
import com.calsatro.d20.dm.console.mapeditor.fow.ShimPolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.SquarePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.TeePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.TrianglePolygonTemplate;
import com.calsatro.d20.dm.console.mapeditor.fow.UShapePolygonTemplate;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.lf.HTMLBuilder;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javafx.geometry.Orientation;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

final class PaintMode extends ModeBase {
	/**
	 * Width and height in pixels of each template button icon; the size monitor on the template
	 * area also gets it, plus 34.
	 */
	private final static int ICON_WIDTH = 32;

	/**
	 * World distance passed to getLocationByDistanceInWorld when a press is made with grid
	 * snapping on.
	 */
	private final double _paintSnapRange = 0.40;
	/**
	 * Template to paint with; set by the first button in buildConsole and by each template button,
	 * then scaled from _scale in establishTemplate.
	 */
	private PolygonCreateBase _establishedPolygon;
	/**
	 * Preview polygon built from the established template that follows the mouse and is drawn by
	 * draw; null until a template is established, which leftPress treats as no template selected.
	 */
	private Polygon _ghostTemplate = null;
	/**
	 * Scale poked into the template before each ghost is built; updated from the scale combo.
	 */
	private float _scale = 1.0f;

	PaintMode(final MapInstrument_FogOfWar instrument) {
		super(instrument);
	}

	@Override
	protected String defineAdditionalDetail() {
		return "Place new Regions according to the selected shape Template.";
	}

	@Override
	protected void finishShowDropbarMessage(HTMLBuilder html) {
		html.olOn();
		html.li().append("Select a Region shape from the Console.").br();
		html.li().append("Click on the Map to place a new Region.").br();
		html.li().append("Repeat as desired to place additional Regions.").br();
		html.li().append("Switch to Maninpulate Mode and fine tune your Regions.").br();
		html.olOff();

		html.ulOn();
		html.li().append("<b><font color=#F7FE2E>Tab</font></b> - Toggle snap to grid.");
		html.ulOff();

		html.ulOn();
		html.li().append("<b><font color=#F7FE2E>H</font></b> - Cycle to Visibility Mode.");
		html.ulOff();
	}

	@Override
	public void enter() {
		_instrument.clearSelection();
		// With a ghost and a loaded map, move the ghost under the mouse on entry; when the mouse
		// is outside the view, a fixed view point is mapped to world instead.
		if (_ghostTemplate != null && accessMapView().hasMap()) {
			DMMapView mapView = accessMapView();
			Point mouseLoc = mapView.getMousePosition();
			Point2D.Double wLoc = null;
			if (mouseLoc != null)
				wLoc = mapView.mapFromViewToWorld(mouseLoc, true);
			else
				wLoc = mapView.mapFromViewToWorld(10000, 100000, true);

			_ghostTemplate.setPosition(wLoc);
		}
		super.enter();
	}

	/**
	 * Creates a Region from the template at the clicked area
	 */
	@Override
	public void leftPress(MouseEvent me) {
		super.leftPress(me);

		DMMapView mapView = accessMapView();
		if (_ghostTemplate != null) {
			DMMapModel map = mapView.accessMap();
			LinkedList<Polygon> polygons = map.getFOWPolygons();

			// A copy is painted, not the ghost itself, because mouseMove keeps repositioning the
			// ghost and later presses reuse it.
			Polygon p = createDeepClone(_ghostTemplate);
			p.setGroup("Painted");
			p.centerAnchor();

			// Snap to the grid
			if (_instrument.peekGridSnapping()) {
				// With snapping on, the top-left of the ghost's transformed bounds is passed with
				// _paintSnapRange to getLocationByDistanceInWorld, which writes into _location;
				// the region still takes the ghost's position, which mouseMove already set to a
				// grid corner.
				Rectangle2D bounds = _ghostTemplate.getBoundsTransformed();
				_instrument.p1().setLocation(bounds.getMinX(), bounds.getMinY());
				getLocationByDistanceInWorld(_paintSnapRange, _instrument.p1(), _location);
				p.setPosition(_ghostTemplate.getPosition());
			} else
				p.setPosition(_ghostTemplate.getPosition());

			// Regions are added at the front of the list, and the negative space is reset only
			// after the list has changed.
			polygons.addFirst(p);
			map.resetNegativeSpace();
			this._instrument._console.refreshTable();
			repaintMapView();
		} else
			D20LF.Dlg.showError(mapView, "Please select a Template before painting.");
	}

	@Override
	public void mouseMove(MouseEvent me) {
		super.mouseMove(me);
		if (_ghostTemplate != null) {
			DMMapView mapView = accessMapView();
			// With snapping on, the ghost is placed at the grid corner that updateCornerInWorld
			// writes into _corner, not at the raw cursor point.
			Point2D.Double wp = mapView.mapFromViewToWorld(_mouseAt, true);

			Point2D.Double wLoc;
			if (_instrument.peekGridSnapping()) {
				updateCornerInWorld(wp, _corner);
				wLoc = _corner;
			} else
				wLoc = wp;

			_ghostTemplate.setPosition(wLoc);
			repaintMapView();
		}
	}

	/**
	 * Draw the "Ghost" template of what you are about to paint.
	 */
	@Override
	public void draw(Graphics2D g2) {
		// The snap ring is drawn even when no template is set.
		if (_instrument.peekGridSnapping())
			drawGridSnappingRing(g2);

		if (_ghostTemplate != null) {
			Point2D.Double translation = _ghostTemplate.getPosition();
			drawPolygon(g2, _darkColorEdit, _lightColorEdit, _ghostTemplate);

			AffineTransform at = g2.getTransform();
			DMMapView mapView = accessMapView();
			Point2D.Double wt = mapView.mapFromWorldToPixel(translation.x, translation.y);
			g2.translate(wt.getX(), wt.getY());

			// The bounds are drawn in a frame translated to the ghost's pixel position; a clone is
			// mapped to view so the ghost's own bounds object is not changed, and the saved
			// transform is restored afterwards.
			Rectangle2D bounds = (Rectangle2D) _ghostTemplate.getBounds().clone();
			ShadowCaster shadowRend = mapView.peekShadows();
			shadowRend.mapBoundsFromWorldToView(bounds);
			drawBounds(g2, bounds, _darkColor, _lightColor, null);
			g2.setTransform(at);
		}
		super.draw(g2);
	}

	@Override
	public boolean action(KeyStroke key) {
		if (super.action(key))
			return true;

		// Delete-segment and duplicate keys are reported as handled without doing anything in this
		// mode.
		if (key.equals(HotKeys.ksDELETE_SEGMENT))
			return true;
		if (key.equals(HotKeys.ksDUPLICATE))
			return true;

		if (key.equals(HotKeys.ksTOGGLE_MODE)) {
			setMode(_instrument.getManipulateMode());
			return true;
		}

		return false;
	}

	/**
	 * Retrieve the name of the mode
	 * 
	 * @see com.calsatro.d20.dm.map.instrument.fow.ModeBase#getName()
	 */
	@Override
	public String getName() {
		return "Paint";
	}

	/**
	 * Build the Console for Paint
	 * 
	 * @see com.calsatro.d20.dm.map.instrument.fow.ModeBase#buildConsole()
	 */
	@Override
	public JComponent buildConsole() {
		// Twelve templates, one toggle button each in this order; the first, the horizontal shim,
		// starts selected.
		final PolygonCreateBase[] templateItems = new PolygonCreateBase[] {

				new ShimPolygonTemplate(Orientation.HORIZONTAL),

				new ShimPolygonTemplate(Orientation.VERTICAL), new SquarePolygonTemplate(),
				new CirclePolygonTemplate(), new TrianglePolygonTemplate(), new CrossPolygonTemplate(),
				new AnglePolygonTemplate(),

				new HexagonPolygonTemplate(), new TeePolygonTemplate(), new UShapePolygonTemplate(),
				new HalfPolygonTemplate(), new OShapePolygonTemplate() };

		// One ButtonGroup for all buttons, so only one template is selected at a time.
		ButtonGroup group = new ButtonGroup();
		JComponent areaTemplates = LAF.Area.clear(new FlowLayout());
		boolean first = true;
		for (PolygonCreateBase template : templateItems) {
			JToggleButton button = LAF.ToggleButton.common(new EstablishTemplateAction(template));
			group.add(button);
			button.setVerticalTextPosition(SwingConstants.TOP);
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			areaTemplates.add(D20LF.F.reduce(button, 0.8f));

			// The first template is set up directly, without calling assignSelf, so a ghost exists
			// as soon as the console is built.
			if (first) {
				button.setSelected(true);
				_establishedPolygon = template;
				establishTemplate();
				first = false;
			}
		}

		JComponent areaWrap = LAF.Area.color(Color.WHITE);
		areaWrap.setBorder(D20LF.Brdr.padded(2));
		areaWrap.add(PanelFactory.newHuggingPanelW(areaTemplates), BorderLayout.NORTH);

		JScrollPane sPane = LAF.Area.sPane(areaWrap, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// With horizontal scrolling off, the viewport's resize events drive the size monitor over
		// the button area.
		sPane.getViewport().addComponentListener(new LAF.Area.SizeMonitor(areaTemplates, ICON_WIDTH + 34, 3));

		final JComboBox<Integer> comboScale = buildCursorSizeCombo(false);

		// Rebuilds the ghost at the chosen scale; the selected template stays the same.
		class ComboAction implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent ae) {
				PaintMode.this._scale = ModeBase.parseCursorSizeCombo(comboScale, false);
				establishTemplate();
			}
		}

		comboScale.addActionListener(new ComboAction());

		JComponent areaConsoleE = Box.createHorizontalBox();
		areaConsoleE.add(LAF.Button.common(new ClearMapAction()));

		JComponent areaConsole = LAF.Area.clear(new BorderLayout(2, 0));
		areaConsole.add(D20LF.Pnl.labeled("Scale", comboScale), BorderLayout.WEST);
		areaConsole.add(areaConsoleE, BorderLayout.EAST);

		JComponent area = LAF.Area.clear(new BorderLayout(0, 2));
		area.add(sPane, BorderLayout.CENTER);
		area.add(areaConsole, BorderLayout.SOUTH);

		return area;
	}

	/**
	 * Removes every fog of war region from the map, but only after the user confirms; declining
	 * leaves the list untouched.
	 */
	private class ClearMapAction extends AbstractAction {
		ClearMapAction() {
			super("Clear");
			putValue(SHORT_DESCRIPTION, "Clears ALL the Regions from this Map");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (D20LF.Dlg.showConfirmation(accessMapView(), "Clear ALL the Fog of War Regions from this Map?")) {
				DMMapModel map = accessMapView().accessMap();
				map.getFOWPolygons().clear();
				map.resetNegativeSpace();
				PaintMode.this._instrument._console.refreshTable();
				repaintMapView();
			}
		}
	}

	/**
	 * Action for one template button: selecting it rebuilds the ghost from this template and then
	 * calls the instrument's assignSelf.
	 */
	private class EstablishTemplateAction extends AbstractAction {
		private final PolygonCreateBase _template;

		private EstablishTemplateAction(PolygonCreateBase template) {
			super(template.toString(), buildIcon(template));
			this._template = template;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_establishedPolygon = this._template;
			establishTemplate();
			PaintMode.this._instrument.assignSelf();
		}
	}

	/**
	 * Both template and scale changes come through here; the scale is poked first so createAndName
	 * builds the ghost at the current scale. Requires _establishedPolygon to be set.
	 */
	private void establishTemplate() {
		this._establishedPolygon.pokeScale(this._scale);
		this._ghostTemplate = this._establishedPolygon.createAndName(new Knot.TrivialProvider());
	}

	/**
	 * Builds a polygon from the template, scales it by the template's own scale, turns it into a
	 * path through a SpaceMap that maps world to pixels at ICON_WIDTH, translates by the
	 * template's translation, then fills it yellow with a blue outline.
	 */
	private static Icon buildIcon(final PolygonCreateBase template) {
		BufferedImage img = JAdvImageFactory.newImageARGB(ICON_WIDTH, ICON_WIDTH);
		Graphics2D g2 = (Graphics2D) img.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Knot.Provider provider = new Knot.TrivialProvider();

		Polygon polygon = template.createAndName(provider);
		polygon.scaleBy(template.peekScale());

		GeneralPath shape = new GeneralPath();
		ShadowRender.applyPolygon(polygon, shape, new SpaceMap() {
			public Point2D.Double mapFromWorldToView(Point2D.Double pointOnMap) {
				return GenericMapView.mapFromWorldToPixel(pointOnMap.getX(), pointOnMap.getY(), ICON_WIDTH);
			}

			public Point2D.Double mapFromWorldToPixel(double x, double y) {
				return GenericMapView.mapFromWorldToPixel(x, y, ICON_WIDTH);
			}
		});

		Point2D t = template.translation();
		Point2D.Double wt = GenericMapView.mapFromWorldToPixel(t.getX(), t.getY(), ICON_WIDTH);
		g2.translate(wt.getX(), wt.getY());
		g2.setColor(Color.YELLOW);
		g2.fill(shape);
		g2.setColor(Color.BLUE);
		g2.draw(shape);
		g2.dispose();

		return new ImageIcon(img);
	}
}
