package com.calsatro.d20.dm.map.instrument.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.KeyTriggerBinder;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Expander;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.fow.Console_FogOfWar;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.ToggleMapInstrumentArea;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The judge's fog of war tool. Mouse and key input go to the current mode (Visibility, Draw,
 * Paint, Manipulate, Light, Easy, and Edit, Scale and Rotate reached from Manipulate), which works
 * on the map's Regions and on the selection kept here.
 */
public final class MapInstrument_FogOfWar extends MapInstrument_Default<DMMapModel> {
	private static final Logger lg = Logger.getLogger(MapInstrument_FogOfWar.class);

	/**
	 * The wide dark stroke of the marching ants and the dashed light one drawn over it.
	 */
	static final Stroke BOUNDS_STROKE = new BasicStroke(3F);
	static final Stroke BOUNDS_STROKE2 = new BasicStroke(1F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10F, new float[] { 5F, 5F }, 0F);

	/**
	 * Every key stroke a mode reacts to; only these are taken from the app while the tool is
	 * current, so the app's own hotkeys keep working.
	 */
	private static final Set<KeyStroke> MODE_KEYS = collectModeKeys();

	final DM _dm;
	final Console_FogOfWar _console;
	final PolySelection _polySelection = new PolySelection();

	public final FogOfWarActivityMonitor activityMonitor;

	/**
	 * Zoom the modes' cached snapping ring was built for; 0 forces a rebuild.
	 */
	int _pixelsPerCell = 0;
	boolean _mouseDragged = false;

	private final Point2D.Double _p1 = new Point2D.Double();
	private final Point2D.Double _p2 = new Point2D.Double();

	private boolean _gridSnapping = false;
	private boolean _knotSnapping = false;

	private final KeyTriggerBinder _binderKeyTriggers = new KeyTriggerBinder();

	private final MoldMode _manipulateMode;
	private final EditMode _editMode;
	private final DrawMode _drawMode;
	private final PaintMode _paintMode;
	private final LightMode _lightMode;
	private final EasyMode _easyMode;
	private final VisibilityMode _visibilityMode;
	private final ScaleMode _scaleMode;
	private final RotateMode _rotateMode;

	private ModeBase _mode;
	private DropBar _dropBarFoW;
	private ToggleMapInstrumentArea<MapInstrument_FogOfWar> _externallyBoundToggle;

	public MapInstrument_FogOfWar(DM dm, Console_FogOfWar console) {
		super(dm.accessMapView());
		_dm = dm;
		_console = console;
		activityMonitor = new FogOfWarActivityMonitor(dm);

		// Edit mode asks for the manipulate mode while it is built, so that one comes first.
		_manipulateMode = new MoldMode(this);
		_editMode = new EditMode(this);
		_drawMode = new DrawMode(this);
		_paintMode = new PaintMode(this);
		_lightMode = new LightMode(this);
		_easyMode = new EasyMode(dm, this);
		_visibilityMode = new VisibilityMode(this);
		_scaleMode = new ScaleMode(this);
		_rotateMode = new RotateMode(this);

		_mode = dm.accessPreferences().accessBoolean("easyFOW") ? _easyMode : _visibilityMode;
	}

	private static Set<KeyStroke> collectModeKeys() {
		Set<KeyStroke> keys = new HashSet<>();
		for (Field field : HotKeys.class.getFields()) {
			if (KeyStroke.class.equals(field.getType())) {
				try {
					keys.add((KeyStroke) field.get(null));
				} catch (IllegalAccessException iae) {
					lg.warn("Skipping hot key " + field.getName(), iae);
				}
			}
		}
		return keys;
	}

	@Override
	public String getName() {
		return "Fog of War";
	}

	// ------------------------------------------------------------------ modes

	public ModeBase peekMode() {
		return _mode;
	}

	/**
	 * Leaves the current mode and enters the given one. Asking for the current mode again goes to
	 * the mode it names for that case. A mode may move on again while entering; the last one
	 * entered wins.
	 */
	public void setMode(ModeBase mode) {
		if (mode == _mode) {
			ModeBase redirect = mode.defineRedundantAssignmentMode();
			if (redirect == mode)
				return;
			mode = redirect;
		}

		ModeBase previous = _mode;
		_mode = mode;
		if (null != previous)
			previous.exit();
		mode.enter();

		if (_mode != mode)
			return;

		_console.setMode(mode);
		if (null != _dropBarFoW)
			_dropBarFoW.updateBody();
		accessMapView().repaint_Instrument();
	}

	/**
	 * Switches mode from outside the console (a light clicked on the map) and shows the console on
	 * that mode.
	 */
	public void setSideMode(ModeBase mode) {
		setMode(mode);
		_dm.demandFogOfWarConsole();
	}

	public ModeBase getVisibilityMode() {
		return _visibilityMode;
	}

	public ModeBase getDrawMode() {
		return _drawMode;
	}

	public ModeBase getPaintMode() {
		return _paintMode;
	}

	public ModeBase getManipulateMode() {
		return _manipulateMode;
	}

	public ModeBase getLightMode() {
		return _lightMode;
	}

	public ModeBase getEasyMode() {
		return _easyMode;
	}

	EditMode getEditMode() {
		return _editMode;
	}

	ModeBase getScaleMode() {
		return _scaleMode;
	}

	ModeBase getRotateMode() {
		return _rotateMode;
	}

	// ------------------------------------------------------------------ snapping

	public boolean peekGridSnapping() {
		return _gridSnapping;
	}

	public void pokeGridSnapping(boolean snap) {
		_gridSnapping = snap;
		accessMapView().repaint_Instrument();
	}

	public boolean peekKnotSnapping() {
		return _knotSnapping;
	}

	public void pokeKnotSnapping(boolean snap) {
		_knotSnapping = snap;
	}

	/**
	 * Scratch points the modes share; each call hands out the same object.
	 */
	Point2D.Double p1() {
		return _p1;
	}

	Point2D.Double p2() {
		return _p2;
	}

	// ------------------------------------------------------------------ selection

	public PolySelection accessSelection() {
		return _polySelection;
	}

	/**
	 * The first selected Region, or null.
	 */
	Polygon getActivePolygon() {
		return _polySelection.getFirst();
	}

	boolean isNoneSelected() {
		return _polySelection.isEmpty();
	}

	boolean isSinglePolygonSelected() {
		return _polySelection.size() == 1;
	}

	boolean isMoreThanOnePolygonSelected() {
		return _polySelection.size() > 1;
	}

	boolean selectionContains(Polygon polygon) {
		return _polySelection.contains(polygon);
	}

	void addPolygonToSelection(Polygon polygon) {
		_polySelection.add(polygon);
		selectionChanged();
	}

	void removePolygonFromSelection(Polygon polygon) {
		_polySelection.remove(polygon);
		selectionChanged();
	}

	void reduceSelectionToFirst() {
		_polySelection.reduceToFirst();
		selectionChanged();
	}

	public void clearSelection() {
		_polySelection.clear();
		selectionChanged();
	}

	/**
	 * Replaces the selection, e.g. with the rows picked in the console's table.
	 */
	public void pokeSelectedPolygons(List<Polygon> polygons) {
		_polySelection.assign(polygons);
		selectionChanged();
	}

	/**
	 * Selects only the given Region without changing mode.
	 */
	void setActivePolygonNoModeSwitch(Polygon polygon) {
		_polySelection.assign(Collections.singletonList(polygon));
		selectionChanged();
	}

	/**
	 * Selects only the given Region and goes to the manipulate mode to work on it.
	 */
	void setActivePolygon(Polygon polygon) {
		setActivePolygonNoModeSwitch(polygon);
		if (_mode != _manipulateMode)
			setMode(_manipulateMode);
	}

	/**
	 * While editing one Region a click on another moves the editing over to it.
	 */
	void jumpEdit(Polygon from, Polygon to) {
		if (null != from)
			from.exitEditMode();

		setActivePolygonNoModeSwitch(to);

		if (!to.isTranslationLock())
			to.enterEditMode();

		_dm.accessMapViewNative().repaintFloor();
	}

	public void deleteSelectedPolygons() {
		_mode.deleteSelected();
	}

	private void selectionChanged() {
		if (null != _mode)
			_mode.clearSelectionBounds();
		accessMapView().repaint_Instrument();
	}

	// ------------------------------------------------------------------ instrument

	/**
	 * Makes this the map's current instrument.
	 */
	public void assignSelf() {
		_dm.accessMapConsoleView().assignInstrument(this);
	}

	public KeyTriggerBinder getBinderKeyTriggers() {
		return _binderKeyTriggers;
	}

	/**
	 * The top-bar toggle that follows this tool being current.
	 */
	public void pokeExternallyBoundToggle(ToggleMapInstrumentArea<MapInstrument_FogOfWar> toggle) {
		_externallyBoundToggle = toggle;
	}

	@Override
	public Console_Abstract accessLinkedConsole() {
		return _console;
	}

	@Override
	public void initialize() {
		super.initialize();

		_mode.resume();
		if (null != _externallyBoundToggle)
			_externallyBoundToggle.pokeSelected(true);

		// The mask is drawn in its editing colours while this tool is current.
		GenericMapView mapView = accessMapView();
		mapView.makeBufferDirty();
		mapView.refresh();
	}

	/**
	 * A mode that is midway through something cancels that first and keeps the tool current.
	 */
	@Override
	public boolean cancel() {
		if (_mode.interceptCancel())
			return false;

		_mode.pause();
		_console.reactToInstrumentCancel();
		if (null != _externallyBoundToggle)
			_externallyBoundToggle.pokeSelected(false);

		GenericMapView mapView = accessMapView();
		mapView.makeBufferDirty();
		mapView.refresh();
		return true;
	}

	@Override
	protected void leftPressedLogic(MouseEvent me) {
		_mouseDragged = false;
		_mode.leftPress(me);
		accessMapView().repaint_Instrument();
	}

	@Override
	protected void leftReleasedLogic(MouseEvent me) {
		_mode.leftRelease(me);
		accessMapView().repaint_Instrument();
	}

	/**
	 * Right-button dragging still pans the map; the mode only learns of the press.
	 */
	@Override
	protected void rightPressedLogic(MouseEvent me) {
		_mode.rightPress(me);
	}

	@Override
	protected void rightReleasedLogic(MouseEvent me) {
		_mode.rightRelease(me);
		super.rightReleasedLogic(me);
	}

	/**
	 * The tool has no popup menus of its own.
	 */
	@Override
	protected void launchPopup(MouseEvent me) {
	}

	@Override
	protected void mouseMovedLogic(MouseEvent me) {
		super.mouseMovedLogic(me);
		_mode.mouseMove(me);
	}

	@Override
	protected void mouseDraggedLogic(MouseEvent me) {
		super.mouseDraggedLogic(me);
		if (SwingUtilities.isLeftMouseButton(me)) {
			_mouseDragged = true;
			_mode.mouseDrag(me);
			accessMapView().repaint_Instrument();
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		_mode.mouseWheel(mwe);
	}

	/**
	 * Keys the modes know go to the current mode and are consumed; all others are left to the
	 * app.
	 */
	@Override
	public boolean interceptKeystroke(KeyEvent ke) {
		if (null != _binderKeyTriggers.dispatch(ke, true))
			return true;

		if (ke.getID() != KeyEvent.KEY_PRESSED)
			return false;

		int modifiers = ke.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK);
		KeyStroke key = KeyStroke.getKeyStroke(ke.getKeyCode(), modifiers);
		if (!MODE_KEYS.contains(key))
			return false;

		_mode.action(key);
		accessMapView().repaint_Instrument();
		return true;
	}

	@Override
	public void draw(Graphics2D g2, GenericMapView mapView) {
		if (mapView.hasMap())
			_mode.draw(g2);
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		_dropBarFoW = new DropBar();
		return _dropBarFoW;
	}

	/**
	 * Shows the current mode's help; collapsed it shows only the mode's name.
	 */
	private final class DropBar extends MapInstrumentDropBar_Expander {
		private DropBar() {
			super(_dm, MapInstrument_FogOfWar.this, true);
		}

		@Override
		protected JComponent accessContent_BodyShown() {
			return build(_mode.peekDropbarContentShown(), _mode.getShowDropbarMessage());
		}

		@Override
		protected JComponent accessContent_BodyHidden() {
			return build(_mode.peekDropbarContentHidden(), _mode.getHideDropbarMessage());
		}

		private JComponent build(JComponent content, String message) {
			// the modes' messages are HTML fragments
			JComponent label = LAF.Text.htmlDropBar(message);

			if (null == content)
				return label;

			JComponent area = LAF.Area.clear(new BorderLayout(0, 2));
			area.add(content, BorderLayout.NORTH);
			area.add(label, BorderLayout.CENTER);
			return area;
		}
	}
}
