/*
 * Draws a cell-based tabletop map and converts between map cells and view pixels, anchoring the
 * state's focus cell at the centre of the component, with a half-cell shift on odd map dimensions.
 * Swing paints go through paintComponent to render, which blits _mainImage; updateMainImage builds
 * that VolatileImageHandler around drawMap, or around drawBlankness while no map is assigned.
 * drawMap composites cached floor and wall buffers, then templates, items, markers, creatures in a
 * Below and an Above pass, fog-of-war lights and mask, browser overlays, the active instrument and
 * animations. State changes such as assignMap, zooming, resizing and selection set dirty flags
 * through makeBufferDirty and call repaint, so later frames rebuild only the stale buffers.
 * buildContent has to run before assignMap, and a map with its state must be assigned before
 * painting or any coordinate conversion.
 */
package com.calsatro.d20.common.map;

import com.evrenix.common.FileCommon;
import com.calsatro.animation.MGAnimationSchedule;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Common;
import com.calsatro.d20.common.decision.DecisionQueueVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Segment;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.geometry.ShadowRepair;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.grids.HexGrid;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.VolatileImageHandler;
import com.calsatro.d20.common.util.ZoomedImageCache;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.pc.PC;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;
import com.teamdev.jxbrowser.os.Environment;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.noding.BasicSegmentString;
import org.locationtech.jts.noding.FastNodingValidator;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

/**
 * Subclasses supply the fog-of-war mask painting and the creature, item and damage visibility
 * rules through the abstract methods. The Observer hook only repaints, and the SpaceMap overrides
 * are the world-to-pixel and world-to-view conversions further down.
 */
public abstract class GenericMapView<M extends GenericMapModel> extends PassThru implements Observer, SpaceMap {
    private static final org.apache.log4j.Logger lg = Logger.getLogger(GenericMapView.class);

    /**
     * Alpha values between 0 and 1, in the form goTranslucent takes, for drawing tiles, miniatures
     * and items see-through.
     */
    public static class Tranlucency {
        public static final float
                TILE = 0.45f,
                MINI = 0.55f,
                ITEM = 0.55f;
    }

    /**
     * drawMap draws a grid only when pixels per cell reach this value divided by the grid scale
     * with integer division. That gives 5 at scale 1, 2 at scale 2, and 1 at scales 3 to 5. From
     * scale 6 the threshold is 0, so any zoom shows the grid.
     */
    private static final int
            MIN_PIXELS_TO_DRAW_GRID = 5;

    /**
     * Copied from the app at the start of every paintComponent, before the size check. Being
     * public and static, it can be read without a view reference, and volatile makes the painting
     * thread's write visible to other threads.
     */
    public static volatile boolean invertRotation = false;

    private final AbstractApp<?> _app;
    private final D20PreferenceModel_Units _units;
    /**
     * Assigned together with _state by assignMap and cleared by discardMap; most painting and
     * conversion methods dereference both without a null check.
     */
    protected M _map;
    protected GenericMapViewState _state;
    protected final ImageProvider _imgProvider;
    protected GenericInitModel _init;

    /**
     * Captured by captureSize from the component size. _centerView is half of it by integer
     * division, so an 801 by 600 view centres at (400, 300). Every cell-to-pixel conversion places
     * the focus cell relative to _centerView.
     */
    protected Dimension _sizeView;
    protected Point _centerView;
    /**
     * Counts updateMainImage calls since the last resetFPS, not frames actually shown.
     */
    private int _fps = 0;
    /**
     * Null until updateMainImage first runs, and again after setBlankness(null); render draws
     * nothing while it is null.
     */
    private VolatileImageHandler _mainImage = null;
    /**
     * Off-screen, view-sized ARGB image holding the border, browser floor, auto-scaling images,
     * floor tiles and grid. drawMap rebuilds it only when _bufferFloorDirty is set or browser
     * video shows.
     */
    private BufferedImage
            _bufferFloor;
    private Image
            _lightsBuffer,
            _floor,
            _weather,
            _overlay;
    protected VolatileImageHandler _gridImageHandler;
    private BufferedImage
            _gridOverlay,
            _hexGridOverlay,
            _maskOverlay,
            _lightsOverlay,
            _fogOfWarOverlay;

    /**
     * Starts at -1 by -1 so it equals no real view size. This makes the first drawMap allocate
     * _bufferFloor and makes updateMainImage build a map handler on first use.
     */
    private Dimension _bufferFloorSize = new Dimension(-1, -1);
    /**
     * _bufferGridDirty makes paintGrid regenerate its overlay; buildContent and both zoom methods
     * set it.
     */
    private boolean _bufferFloorDirty, _bufferGridDirty;
    private BufferedImage _bufferWalls;
    private Dimension _bufferWallSize = new Dimension(-1, -1);
    private boolean _bufferWallsDirty;

    /**
     * Floor tile images scaled to the current cell size, keyed by tile ID. Flushed by
     * makeBufferDirty, and by assignMap when pixels per cell change, since entries at the old size
     * would be drawn at the wrong size.
     */
    private ZoomedImageCache _cacheFloor;
    /**
     * Indexed [y][x] and sized to the map by recognizeResize. rebuildCellsVisible fills it and
     * paintFloor draws only cells marked true, so a map resize without recognizeResize leaves the
     * array the wrong size.
     */
    private boolean[][] _cellsVisibility;
    private Dimension _sizeCellsVisibility;
    /**
     * Cell-space rectangle of the cells on screen, computed by rebuildCellsVisible;
     * updateFogOfWarOverlay sizes its image from it.
     */
    private Rectangle _visibleCells;
    private double _segments = 2.0;
    private MGAnimationSchedule _animationSchedule;
    private boolean _paintTemplatesAboveCreatures;
    private MapInstrument_Default<M> _instrument;
    private MapViewHUD _headsUpDisplay;
    private final GenericMapConsoleView _consoleView;
    private MouseAutoScroller _autoScroller;
    /**
     * _isMouseOver picks between the instrument's draw and drawNotOver. The rotation and border
     * flags are copied from the app in each drawMap and passed to creature painting.
     */
    private boolean _isMouseOver, _showRotatedPic, _showRotatedArrow, _showBorder, _drawReticle;
    private final CreatureStatusBinder _binderStatus;
    private final boolean _paintMaskBelowCreatures;
    /**
     * Holds the last negative area built by paintCeilingOverlap, in pixel space.
     */
    private Area _mapOverlapShape = new Area();
    private Area _lightingArea = new Area();
    private boolean _refreshLighting = false;
    private JComponent _blankness;

    private final ShadowRepair _repair;
    private final ShadowCaster _shadows;

    /**
     * While true, refreshBounds recomputes the corner cells on every call and paintHexGrid
     * regenerates its overlay. drawMap clears it after painting a grid; zooming, refresh and
     * redrawBuffers(true) set it again.
     */
    private boolean _redrawBuffers = true;
    private boolean _redrawGrids = true;
    /**
     * drawMap paints lights and the fog mask only while this is true and the showAFOW preference
     * is on; makeBufferDirty sets it back to true.
     */
    private boolean _drawLights = true;

    private LinkedList<Light> _lights;

    /**
     * Pixel bounds of cell (0, 0) and of the bottom-right cell, kept by refreshBounds. The map's
     * pixel width is SE.x - NW.x + SE.width, so NW.x -50, SE.x 950 and 40-pixel cells give 1040
     * pixels, starting at x -50.
     */
    private Rectangle _boundsNW;
    private Rectangle _boundsSE;

    private Dimension _previousSizeMap;
    /**
     * Copy of the focus at the last bounds recompute. It is a copy so that in-place changes to the
     * state's focus point, as in recognizeResize, still compare unequal.
     */
    private Point _previousFocus;

    /**
     * _useMove is set by the floating move button and read by creature painting to show the
     * reticle; clearFloat resets both flags.
     */
    private boolean _useMove = false;
    private boolean _useAction = false;

    private JButton moveButton = null;
    private JButton actionButton = null;


    private Light _movementRadius = null;

    /**
     * The reset flags make the next overlay update start from a fresh image; the dirty flags make
     * that update redraw at all.
     */
    private boolean _resetMaskOverlay = false;
    private boolean _maskOverlayDirty = true;
    private boolean _resetFogOfWarOverlay = false;
    private boolean _fogOfWarOverlayDirty = true;

    /**
     * Needs an assigned map.
     */
    public String getUnityFloorURL() {
        return _map.peekURL();
    }

    public boolean isDrawLights() {
        return _drawLights;
    }

    public void setDrawLights(boolean drawLights) {
        this._drawLights = drawLights;
    }

    /**
     * The same ShadowRepair that the constructor passes into the ShadowCaster, so repairs made
     * through it affect shadow computation.
     */
    public final ShadowRepair peekRepair() {
        return _repair;
    }

    public ImageProvider peekImageProvider() {
        return _imgProvider;
    }

    private ArrayList<AbstractCreatureInPlay> _creaturesToPaint;

    /**
     * Stores collaborators and defaults only; listeners, caches and buffers come from
     * buildContent. buildContent has to run before assignMap, because makeBufferDirty flushes the
     * floor cache it creates.
     */
    public GenericMapView(AbstractApp<?> app, GenericInitModel init, GenericMapConsoleView consoleView, boolean paintMaskBelowCreatures) {
        _app = app;
        _paintMaskBelowCreatures = paintMaskBelowCreatures;

        _units = app.accessPreferences().accessUnits();
        _imgProvider = app.accessImageProvider();
        _init = init;
        _consoleView = consoleView;
        _consoleView.setOpaque(false);
        _isMouseOver = false;
        // drawMap reads the flag this listener keeps to decide how the instrument draws.
        addMouseListener(new MouseOverAgent());
        _showRotatedPic = false;
        _showRotatedArrow = false;
        _showBorder = false;
        _binderStatus = app.accessBinder_Status();
        // updateMainImage compares the placeholder text with this exact string. The result decides
        // whether to swap in the DM's blankness component or request a PC broadcast, so the
        // literals must stay identical.
        _blankness = LAF.Label.dialog("Please wait...");

        _repair = new ShadowRepair();
        // The caster keeps this view, so shadow computation can call back into the coordinate
        // methods here.
        _shadows = new ShadowCaster(this, _repair);

        _lights = new LinkedList<Light>();

        // Filled by updateCollections with a copy of the map's creature list; painting and
        // accessSelectedCreatures read this snapshot, not the live list.
        _creaturesToPaint = new ArrayList<>();
    }

    /**
     * Keeps _isMouseOver in step with the pointer entering and leaving the view.
     */
    private class MouseOverAgent extends MouseAdapter {
        @Override
        public void mouseEntered(MouseEvent e) {
            _isMouseOver = true;
        }

        @Override
        public void mouseExited(MouseEvent e) {
            _isMouseOver = false;
        }
        @Override
        public void mouseDragged(MouseEvent e) {
            _isMouseOver = true;
        }
        @Override
        public void mouseMoved(MouseEvent e) {
            _isMouseOver = true;
        }
    }

    /**
     * Creates what the constructor leaves out: wheel zoom, the auto-scroller, the tile cache, the
     * visibility rectangles, the animation schedule and a resize listener. Every buffer starts
     * dirty so the first drawMap builds them all.
     */
    protected final void buildContent() {
        addMouseWheelListener(new MouseWheeler());
        _autoScroller = MouseAutoScroller.attach(this);

        _cacheFloor = new ZoomedImageCache(50);

        _bufferFloorDirty = true;
        _bufferWallsDirty = true;
        _maskOverlayDirty = true;
        _bufferGridDirty = true;

        _sizeCellsVisibility = new Dimension();
        _visibleCells = new Rectangle();

        _animationSchedule = new MGAnimationSchedule(this, 200);

        _paintTemplatesAboveCreatures = false;

        _instrument = null;
        _headsUpDisplay = null;

        setFocusable(true);
        setRequestFocusEnabled(true);
        // Resizes reach captureSize through ResizeMonitor, which sets the _sizeView and
        // _centerView that all conversions need.
        addComponentListener(new ResizeMonitor());
    }

    /**
     * Recomputes the corner-cell bounds only when the focus moved since the last recompute, when
     * either bound is missing, or when forced. A zoom leaves the focus unchanged, so callers pass
     * _redrawBuffers as force, which zoomIn and zoomOut set. sizeMap is in cells.
     */
    public void refreshBounds(Dimension sizeMap, boolean force) {
        if (!_state.getFocus().equals(_previousFocus)
                || _boundsSE == null
                || _boundsNW == null || force) {
            lg.debug(getClass().getName() + " recalculating bounds.");
            _boundsNW = getCellBounds(0, 0);
            _boundsSE = getCellBounds(sizeMap.width - 1, sizeMap.height - 1);
            // A copy, so a later in-place translate of the state's focus is still seen as a
            // change.
            _previousFocus = new Point(_state.getFocus());
        }
    }

    /**
     * The HUD is fetched lazily from the tabletop, as it is wherever _headsUpDisplay is used, then
     * the move and action modes and the floating buttons are cleared.
     */
    public void clearFloat() {

        if (null == _headsUpDisplay) {
            _headsUpDisplay = _app.accessTabletop().getHUD();
        }

        _useMove = false;
        _useAction = false;
        _headsUpDisplay.clearFloat();
    }


    /**
     * The state may be null, as when assignMap receives none; the top-right panel is told either
     * way. Buffers are dirtied because the grid lives in the floor buffer.
     */
    public void assignGridVisible(boolean visible) {
        if (null != _state) {
            _state.setGridVisible(visible);
        }
        _app.accessMainView().accessTopRight().recognizeMapState(_state);
        makeBufferDirty();
        repaint();
    }

    /**
     * Never below 1, even with no map or when reading the scale throws, so callers can divide by
     * it; a stored scale of 0 yields 1.
     */
    public int getGridScale() {
        if (null != accessMap()) {
            try {
                return Math.max(accessMap().peekGridScale(), 1);
            } catch (Exception e) {
                return 1;
            }
        } else {
            return 1;
        }

    }

    /**
     * Scrolling away from the user (negative rotation) zooms in, scrolling towards the user zooms
     * out, and zero rotation leaves the zoom alone. With the mousezoom preference, the cells under
     * the pointer before and after the zoom are compared, and the focus is shifted by their
     * difference so the same cell stays under the pointer. Cell (10, 8) before and (12, 9) after
     * give a shift of (-2, -1), which puts (10, 8) back.
     */
    private class MouseWheeler implements MouseWheelListener {

        @Override
        public void mouseWheelMoved(MouseWheelEvent mwe) {
            Point mapAt = getCellCoord(mwe.getPoint());
            int distance = mwe.getWheelRotation();
            if (distance < 0)
                zoomIn();
            else if (distance > 0)
                zoomOut();
            if (accessApp().accessPreferences().accessBoolean("mousezoom")) {
                Point mapAtAfter = getCellCoord(mwe.getPoint());
                if (mapAt != null && mapAtAfter != null) {
                    int dx = mapAt.x - mapAtAfter.x;
                    int dy = mapAt.y - mapAtAfter.y;
                    GenericMapViewState mapState = accessState();
                    mapState.translate(dx, dy);
                }
                rebuildCellsVisible();
                makeBufferDirty();
                repaintFloor();
            }
            // The instrument sees the event after the view has zoomed.
            if (_instrument != null) {
                _instrument.mouseWheelMoved(mwe);
            }

        }
    }

    /**
     * The console view performs the zoom. The flags make the next paint recompute the corner
     * bounds and regenerate grid overlays at the new cell size.
     */
    public void zoomIn() {
        _consoleView.zoomIn();
        _redrawBuffers = true;
        _bufferGridDirty = true;
    }

    public void zoomOut() {
        _consoleView.zoomOut();
        _redrawBuffers = true;
        _bufferGridDirty = true;
    }

    /**
     * Called on resize and lazily by mapFromViewToWorld. It dirties the buffers because their size
     * follows the view.
     */
    private void captureSize() {
        _sizeView = getSize();
        _centerView = new Point(_sizeView.width / 2, _sizeView.height / 2);
        makeBufferDirty();
        rebuildCellsVisible();
    }

    public void updateLayers() {

    }

    /**
     * Refreshes the creature snapshot, marks every cached layer stale and flushes scaled tiles.
     * updateMainImage then replaces the image handler when the map or size demand it. The grid
     * overlay flag is not touched here.
     */
    public void makeBufferDirty() {
        updateCollections();
        _bufferFloorDirty = true;
        _bufferWallsDirty = true;
        _maskOverlayDirty = true;
        _fogOfWarOverlayDirty = true;
        _resetFogOfWarOverlay = true;
        _drawLights = true;
        _cacheFloor.flush();
        updateMainImage();
    }

    /**
     * Marks only the wall layer; the floor buffer and tile cache stay as they are.
     */
    public void makeBufferDirty_WallsOnly() {
        _bufferWallsDirty = true;
    }

    public void forcePaint() {
        rebuildCellsVisible();
        makeBufferDirty();

        repaint();
    }

    /**
     * Flushes scaled tiles when the new state uses a different cell size than the old one. The map
     * must be set before recognizeResize, which sizes the cell-visibility grid from the map's
     * dimensions.
     */
    public void assignMap(M map, GenericMapViewState state) {
        if (null != _state && null != state) {
            if (_state.getPixelsPerCell() != state.getPixelsPerCell()) {
                _cacheFloor.flush();
            }
        }

        _map = map;
        _state = state;

        if (null != state) {
            assignGridVisible(state.isGridVisible());
            _app.accessMainView().accessTopRight().recognizeMapState(state);
        } else {
            assignGridVisible(false);
            _app.accessMainView().accessTopRight().recognizeMapState(null);
        }
        clearFloat();
        makeBufferDirty();
        recognizeResize(null);
        repaint();
    }

    /**
     * Leaves _map null, so the makeBufferDirty call lets updateMainImage build the blankness
     * handler in place of the map drawing.
     */
    public void discardMap() {
        _map = null;
        _state = null;
        _app.accessMainView().accessTopRight().recognizeMapState(null);
        clearFloat();
        makeBufferDirty();
        repaint();
    }

    public boolean hasMap() {
        return (_map != null);
    }

    public AbstractApp<?> accessApp() {
        return _app;
    }

    public M accessMap() {
        return _map;
    }

    public GenericMapConsoleView accessConsoleView() {
        return _consoleView;
    }

    /**
     * Returns the map's own list, also while it is empty, so creatures added to it reach the map.
     * With no map (or no list), a new empty list is returned that is not connected to the map.
     */
    public ArrayList<AbstractCreatureInPlay> accessCreatures() {
        if (_map == null) {
            return new ArrayList<AbstractCreatureInPlay>();
        }
        else if (_map.getCreatures() == null) {
            return new ArrayList<AbstractCreatureInPlay>();
        } else {
            return _map.getCreatures();

        }

    }

    /**
     * Filters the paint snapshot against the app's selection model, so creatures added to the map
     * since the last updateCollections are not returned. A ClassCastException from the model is
     * logged and the list built so far is returned.
     */
    public ArrayList<AbstractCreatureInPlay> accessSelectedCreatures() {
        MobSelectionModel selected = _app.accessSelectedCreatures();
        ArrayList<AbstractCreatureInPlay> selectedCreatures = new ArrayList<AbstractCreatureInPlay>();
        try {
            for (AbstractCreatureInPlay creature : _creaturesToPaint) {
                if (selected.isSelected(creature))
                    selectedCreatures.add(creature);
            }
        } catch (ClassCastException cce) {
            lg.debug("[GenericMapView.accessSelectedCreatures] " + cce.getMessage());
        }
        return selectedCreatures;
    }

    public GenericMapViewState accessState() {
        return _state;
    }

    /**
     * The footprint grown for reach is tested against each item footprint in cell units, so an
     * item touching the grown rectangle anywhere counts.
     */
    public List<PublicItemInPlay> accessItemsNearCreature(AbstractCreatureInPlay creature) {
        ArrayList<PublicItemInPlay> items = new ArrayList<PublicItemInPlay>();

        // only creatures on this map can reach its items
        if (creature.isOnMap(_map)) {
            Shape footprint = resolveCreatureFootprintForTakingItems(creature);

            for (PublicItemInPlay item : _map.getItems()) {
                if (footprint.intersects(item.getFootprint())) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Grows the footprint by delta grid squares (of getGridScale() cells each, as the footprint
     * is) on every side for creatures of SMALL size or larger; smaller creatures reach only their
     * own cells. With the fallback values SMALL 3 and MEDIUM 4, sizes 3 and 4 get a delta of 1 and
     * size 6 gets 3. At grid scale 1 a 2 by 2 footprint at (5, 5) then becomes 8 by 8 at (2, 2).
     */
    public Shape resolveCreatureFootprintForTakingItems(AbstractCreatureInPlay creature) {
        byte size = creature.getTemplate().getSize();
        Rectangle footprint = creature.getFootprint();

        byte SMALL = 3;
        byte MEDIUM = 4;
        try {
            // The rules values are cast to Byte. If either lookup throws, the stack trace is
            // printed and whichever value was not yet read keeps its fallback.
            SMALL = (Byte) Rules.getInstance().getFieldValue("Rules.Size.SMALL");
            MEDIUM = (Byte) Rules.getInstance().getFieldValue("Rules.Size.MEDIUM");

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (size >= SMALL) {
            // With MEDIUM 4, size 5 at grid scale 2 gives (5 - 4 + 1) * 2 = 4 cells on each side.
            int delta = ((size > MEDIUM) ? size - MEDIUM + 1 : 1) * getGridScale();
            footprint.x = footprint.x - delta;
            footprint.y = footprint.y - delta;
            footprint.width = footprint.width + delta * 2;
            footprint.height = footprint.height + delta * 2;
        }
        return footprint;
    }

    /**
     * Initialises the animation with the app before the schedule sees it.
     */
    public void scheduleAnimation(MapAnimation_Abstract animation, int durationInMillis) {
        animation.initialize(accessApp());
        _animationSchedule.schedule(animation, durationInMillis);
    }

    public void repaint_Instrument() {
        this.repaint();
    }

    /* package */ final void assignInstrument(MapInstrument_Default instrument) {
        _instrument = instrument;
        JComponent instrumentDropBar = instrument.buildDropBar();
        if (instrumentDropBar != null) {
            JComponent passThru = MouseAutoScroller.passThru(new FlowLayout(FlowLayout.CENTER, 0, 0));
            passThru.add(instrumentDropBar);
            passThru.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            _app.accessMainView().assignDropbar(passThru);


        }

        if (_headsUpDisplay == null) {
            _headsUpDisplay = _app.accessTabletop().getHUD();
        }
        _headsUpDisplay.validate();


        repaint();
    }

    public final MapInstrument_Default accessInstrument() {
        return _instrument;
    }

    /**
     * Forces a bounds recompute and grid regeneration on the next paint and refreshes the
     * instrument's drop bar.
     */
    public void refresh() {
        _redrawBuffers = true;
        refreshInstrumentDropBar();

        repaint();
    }

    public void refreshInstrumentDropBar() {
        if (_instrument != null)
            _instrument.updateDropBar();

        if (_headsUpDisplay == null) {
            _headsUpDisplay = _app.accessTabletop().getHUD();
        }
        _headsUpDisplay.validate();


        repaint();
    }

    /**
     * Recaptures the view size on each resize, then revalidates the HUD so floating controls match
     * the new size.
     */
    @SuppressWarnings("synthetic-access")
    private class ResizeMonitor extends ComponentAdapter {

        @Override
        public void componentResized(ComponentEvent ce) {
            captureSize();

            if (null == _headsUpDisplay) {
                _headsUpDisplay = _app.accessTabletop().getHUD();
            }

            _headsUpDisplay.validate();

            repaint();
        }

    }

    public void setSegmentation(double segments) {
        _segments = segments;
    }

    /**
     * Null clears _mainImage, so render draws nothing until updateMainImage builds a new handler.
     */
    public void setBlankness(JComponent blankness) {
        _blankness = blankness;

        if (null == _blankness)
            this._mainImage = null; // stop blanking
    }

    /**
     * Returns early until a positive size has been captured, because every conversion depends on
     * _centerView. Drawing goes to a copy of the Graphics, so the antialiasing hint does not leak
     * into Swing's context, and the copy is disposed afterwards.
     */
    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);

        invertRotation = _app.isRotateInverted();

        if (_sizeView == null || _sizeView.width <= 0 || _sizeView.height <= 0) {
            LoggingManager.debug(GenericMapView.class, "Ignoring case where map size is negative");
            return;
        }


        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


        boolean isRotated = false;
        if (isRotated) {
            AffineTransform at = new AffineTransform();
            at.rotate(Math.toRadians(90), getWidth() / 2, getHeight() / 2);
            g2.setTransform(at);
        }

        render(g2);

        g2.dispose();


    }

    public void resetFPS() {
        this._fps = 0;
    }

    public int getFPS() {
        return this._fps;
    }

    /**
     * Acts only while the floor is dirty. Without a map, the DM swaps in its map list's blankness
     * and the PC asks for a broadcast, each only while the placeholder still reads "Please
     * wait...", and a new blankness handler is built. With a map, a handler wrapping drawMap is
     * built when none exists or the floor buffer size differs from the view. Any exception, such
     * as one from the JLabel cast, leaves _mainImage unchanged.
     */
    public void updateMainImage() {
        _fps++;

        if (_bufferFloorDirty) {
            try {
                if (null == _map) {
                    if (_app instanceof DM && ((JLabel) _blankness).getText().equals("Please wait...")) {
                        this.setBlankness(((DM) _app).accessMaps().buildBlankness());
                    } else if (_app instanceof PC && ((JLabel) _blankness).getText().equals("Please wait...")) {
                        ((PC) _app).requestBroadcast(true);

                    }

                    _mainImage = new VolatileImageHandler(this, _sizeView.width, _sizeView.height, false, this::drawBlankness);
                } else if (null == _mainImage || !_bufferFloorSize.equals(_sizeView)) {
                    _mainImage = new VolatileImageHandler(this, _sizeView.width, _sizeView.height, true, this::drawMap);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A copy, so paintCreatures can iterate it and append to it while the map's list changes.
     */
    public void updateCollections() {
        _creaturesToPaint = new ArrayList<>(accessCreatures());
    }

    public void render(Graphics2D g2) {
        if (null != _mainImage) {
            _mainImage.draw(g2, 0, 0);
        }
    }

    /**
     * Fills with the context's current colour, then paints the placeholder centred at its
     * preferred size. A 200 by 40 label in an 800 by 600 view is drawn at (300, 280). setSize
     * gives the unparented component real bounds for its own paint.
     */
    public void drawBlankness(Graphics2D g2) {
        g2.fillRect(0, 0, _sizeView.width, _sizeView.height);

        if (null != _blankness) {
            Dimension size = _blankness.getPreferredSize();
            _blankness.setSize(size);
            int x = (_sizeView.width - size.width) / 2;
            int y = (_sizeView.height - size.height) / 2;
            Graphics g3 = g2.create(x, y, size.width, size.height);
            _blankness.paint(g3);
        }
    }

    /**
     * Rebuilds the stale floor and wall buffers, then composites every layer in a fixed order.
     * Later layers cover earlier ones, so moving a call changes what the fog mask hides.
     */
    public void drawMap(Graphics2D g2) {
        if (_app instanceof DM) {
            ((DM) _app).accessMaps().accessCurrentMap()
                    .setUseGradients(_app.accessPreferences().accessBoolean("enableFOWUseGradients"));

        }
        // Seeds the shared visibility mask with a black image of the map's cell dimensions when
        // none exists, so later peek calls in this frame find an image.
        if (ShadowRender.getInstance().accessVisibilityMask().peek() == null) {
            ShadowRender.getInstance().accessVisibilityMask().poke(
                    JAdvImageFactory.newFilled((int) _map.getSize().getWidth(), (int) _map.getSize().getHeight(),
                            Color.BLACK), (int) _map.getSize().getWidth(), (int) _map.getSize().getHeight(), 0);
        }


        boolean useBlend = _map.isUseGradients();

        // Captured before the floor rebuild clears the flag, so shadows are recomputed only on
        // frames where the floor was stale.
        boolean bufferMaskDirty = _bufferFloorDirty;
        _showRotatedArrow = _app.isRotateArrow();
        _showRotatedPic = _app.isRotatePic();
        _showBorder = _app.isShowCreatureBorder();


        /*
         * Process the browser floor, default is off
         */
        if (_map.peekURL() != null && !_map.peekURL().isEmpty()) {
            _app.accessTabletop().setShowVideo(true);

        } else {
            _app.accessTabletop().setShowVideo(false);
        }

        // build buffer image of map (cache)
        if (_bufferFloorDirty || _app.accessTabletop().isShowVideo()) {
            // The buffer is reallocated only when the view size changed. Storing the _sizeView
            // object itself is enough, because captureSize replaces that object instead of
            // mutating it.
            if (!_bufferFloorSize.equals(_sizeView)) {
                _bufferFloor = new BufferedImage(_sizeView.width, _sizeView.height, BufferedImage.TYPE_INT_ARGB);
                _bufferFloorSize = _sizeView;
            }

            Graphics2D g2img = (Graphics2D) _bufferFloor.getGraphics();

            Dimension mapSize = _map.getSize();

            // The border fill covers the whole view, clearing the previous frame's content.
            // Failures are ignored and the rest of the floor still paints.
            try {
                paintMapBorder(g2img, mapSize);
            } catch (Exception e) {

            }

            if (_app.accessPreferences().accessBoolean("enableBrowserLayers") && _map.peekURL() != null
                    && !_map.peekURL().isEmpty()) {
                paintURLFloor(g2img, mapSize);
            }

            // Paint order inside the floor buffer is border and canvas, browser floor,
            // auto-scaling images, tiles, then the grid on top.
            paintASI(g2img);

            paintFloor(g2img, _map.peekFloor(), mapSize);

            // A grid style of "hex" draws hexes; null or any other style draws squares.
            if (_state.isGridVisible() && _state.getPixelsPerCell() >= MIN_PIXELS_TO_DRAW_GRID / getGridScale()) {

                if (_map.getGridStyle() != null && _map.getGridStyle().equals("hex")) {
                    paintHexGrid(g2img);
                } else {
                    paintGrid(g2img);
                }

                // Cleared here only after a grid is painted, so while the grid is hidden,
                // refreshBounds keeps forcing a recompute.
                _redrawBuffers = false;
			}

            _bufferFloorDirty = false;
        }


        // Falls back to the out-of-bounds colour when no floor buffer could be built.
        if (_bufferFloor == null) {
            LoggingManager.warn(GenericMapView.class, "Failed to build _bufferFloor");
            g2.setColor(D20LF.C.Map.outOfBounds);
            g2.fillRect(0, 0, _sizeView.width, _sizeView.height);
            return;
        }

        // build buffer image of walls
        if (_bufferWallsDirty) {
            if (!_bufferWallSize.equals(_sizeView)) {
                _bufferWalls = new BufferedImage(_sizeView.width, _sizeView.height, BufferedImage.TYPE_INT_ARGB);
                _bufferWallSize = _sizeView;
            }

            // Cleared before repainting because the wall buffer is transparent and reused across
            // frames.
            JAdvImageFactory.washImage(_bufferWalls);
            paintWalls((Graphics2D) _bufferWalls.getGraphics());

            _bufferWallsDirty = false;

        }

        // draw the buffer to screen

        g2.drawImage(_bufferFloor, 0, 0, this);
        // From here, layers go straight to the screen image. Walls, templates, items, Below
        // markers, Below creatures and Mask markers sit under the fog. Above creatures, the
        // overlay, Above markers, the scroll cue, the instrument, weather and animations sit over
        // it.
        g2.drawImage(_bufferWalls, 0, 0, this);
        paintTemplates(g2);
        paintItems(g2);
        paintMarkers(g2, MapMarker.Layer.Below);
        try {
            paintCreatures(g2, MapMarker.Layer.Below);
        } catch (Exception e2) {
            System.out.println("problem encountered painting creature(s) BELOW fog of war >> " + e2.getMessage());
            e2.printStackTrace();
        }

        paintMarkers(g2, MapMarker.Layer.Mask);


        boolean showFOW = _app.accessPreferences().accessBoolean("showAFOW");
        if (showFOW && _drawLights) {

            if (bufferMaskDirty) {
                // The shadow caster is forced to recompute only when the floor was stale; other
                // frames reuse its last result.
                computeShadows(true);
            }

            ShadowRender.getInstance().drawLights(g2, _map.getLights(), this, peekShadows(), accessApp(), bufferMaskDirty);

            // With gradients on, the light-overlap area gets white at alpha 5 of 255. Paint,
            // stroke, colour and composite are then restored so later layers draw with the
            // original settings.
            if (peekShadows() != null && useBlend) {
                Composite src = g2.getComposite();

                Color srcColor = g2.getColor();
                Stroke srcStroke = g2.getStroke();
                Paint srcPaint = g2.getPaint();
                g2.setColor(new Color(255, 255, 255, 80));

                float dash1[] = {10.0f};

                BasicStroke dashed = new BasicStroke(2.0f, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);

                g2.setColor(new Color(255, 255, 255, 5));
                g2.fill(peekShadows().accessLightOverlaps());

                g2.setPaint(srcPaint);
                g2.setStroke(srcStroke);
                g2.setColor(srcColor);
                g2.setComposite(src);
            }


            // A failing mask is reported and skipped so that Above creatures and later layers
            // still paint.
            try {
                paintMask(g2, _sizeView);
            } catch (Exception e2) {
                System.out.println("problem encountered painting fog of war mask >> " + e2.getMessage());

            }

        }

        try {
            paintCreatures(g2, MapMarker.Layer.Above);
        } catch (Exception e1) {
            System.out.println("problem encountered painting creature(s) ABOVE fog of war >> " + e1.getMessage());
            e1.printStackTrace();

        }


        if (_app.accessPreferences().accessBoolean("enableBrowserLayers") && _map.peekOverlayURL() != null
                && !_map.peekOverlayURL().isEmpty()) {
            paintURLOverlay(g2, _map.getSize(), 1);
        }


        paintMarkers(g2, MapMarker.Layer.Above);
        _autoScroller.paintIfNecessary(g2);

        // The instrument draws its hover form only while the pointer is over the view; its
        // failures are logged without stopping the frame.
        if (_instrument != null) {
            try {
                if (_isMouseOver) {
                    _instrument.draw(g2, this);
                } else {
                    _instrument.drawNotOver(g2, this);
                }

            } catch (Exception e) {
                LoggingManager.severe(GenericMapView.class, "Unexpected exception drawing instrument", e);
            }
        }

        //Draw weather image on top of most elements including instrument
        if (_app.accessPreferences().accessBoolean("enableBrowserLayers") && _map.peekWeatherURL() != null
                && !_map.peekWeatherURL().isEmpty()) {

            // Weather goes after the instrument so it covers it; only animations draw later.
            paintURLWeather(g2, _sizeView.getSize(), 0.5);
        }

        _animationSchedule.paintImmediate(g2, _sizeView);
    }

    /**
     * Pixels whose colour, with alpha forced to opaque, is numerically at or below the marker
     * colour become fully transparent, so this is a threshold rather than an exact match. Other
     * pixels keep their colour and get their alpha bits ANDed with the given alpha. 0.5f rounds to
     * 128, so an opaque pixel ends at alpha 128. A null image, or one without a source, is
     * returned unchanged.
     */
    public Image makeColorTransparent(Image im, final Color color, final float alpha) {

        if (im == null) {
            return im;
        }

        ImageFilter filter = new RGBImageFilter() {
            // the color we are looking for... Alpha bits are set to opaque
            public int markerRGB = color.getRGB() | 0xFF000000;

            @Override
            public final int filterRGB(int x, int y, int rgb) {
                // Both sides carry alpha FF, so the signed comparison orders the 24-bit RGB values
                // with red as the most significant part.
                if ((rgb | 0xFF000000) <= markerRGB) {
                    // Mark the alpha bits as zero - transparent
                    return 0xFFFFFF & rgb;
                } else {
                    Color reta = new Color(1.0f, 1.0f, 1.0f, alpha);
                    return reta.getRGB() & rgb;
                }
            }
        };

        if (im.getSource() != null) {
            ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
            return Toolkit.getDefaultToolkit().createImage(ip);
        }
        return im;
    }

    /**
     * Templates paint in list order, so later ones cover earlier ones.
     */
    private void paintTemplates(Graphics2D g2) {
        for (MapTemplate template : _map.getTemplates()) {
            template.paintImmediate(g2, this);
        }
    }

    /**
     * Walks the list from the end, so markers earlier in the list end up on top; only markers of
     * the requested layer are drawn.
     */
    private void paintMarkers(Graphics2D g2, MapMarker.Layer layer) {
        List<MapMarker> markers = _map.accessMarkers();
        for (int i = markers.size(); i-- > 0; ) {
            MapMarker marker = markers.get(i);
            if (layer == marker.getLayer())
                marker.paintImmediate(g2, this);
        }
    }

    private void paintMarkers(Graphics2D g2, boolean beforeCreatures) {
        List<MapMarker> markers = _map.accessMarkers();
        for (int i = markers.size(); i-- > 0; ) {
            MapMarker marker = markers.get(i);
            if ((beforeCreatures && MapMarker.Layer.Below == marker.getLayer()) ||
                    (!beforeCreatures && MapMarker.Layer.Above == marker.getLayer())) {
                marker.paintImmediate(g2, this);
            }
        }
    }

    /**
     * drawMap passes the view size; updateFogOfWarOverlay calls it on an off-screen image.
     */
    abstract protected void paintMask(Graphics2D g2, Dimension sizeMap);

    /**
     * Paints the floor tile of every visible, non-empty cell.
     *
     * @param g2
     * @param floor
     * @param sizeMap
     */
    private void paintFloor(Graphics2D g2, short[][] floor, Dimension sizeMap) {
        int h = sizeMap.height;
        int w = sizeMap.width;

        // Scans the whole map, not just the visible rectangle. Tile ID 0 marks an empty cell, and
        // _cellsVisibility has to match the map size or the indexing throws.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (_cellsVisibility[y][x]) {
                    if (floor[y][x] != 0) {
                        if (floor[y][x] != 0)
                            paintCell(g2, getCellBounds(x, y), floor, x, y);
                    }
                }
            }
        }
    }

    public void redrawBuffers(boolean redraw) {
        _redrawBuffers = redraw;
    }

    /**
     * Dropping the hex overlay makes the next paintHexGrid rebuild it even when _redrawBuffers is
     * false.
     */
    public void redrawGrids(boolean redraw) {
        if (redraw) {
            _hexGridOverlay = null;
        }

        _redrawGrids = redraw;
    }

    /**
     * Renders the hex grid once into an overlay the size of the map in pixels, placed at the NW
     * corner, and reuses it until it is dropped or _redrawBuffers is set. HexGrid is configured
     * through static setters just before drawing, so its settings are shared by all users.
     */
    protected void paintHexGrid(Graphics2D g2) {
        Dimension sizeMap = _map.getSize();
        refreshBounds(sizeMap, _redrawBuffers);

        Rectangle boundsNW = _boundsNW;
        Rectangle boundsSE = _boundsSE;

        // Width and height of the whole map in pixels, from the NW cell's left edge to the SE
        // cell's right edge.
        int w = boundsSE.x - boundsNW.x + boundsSE.width;
        int h = boundsSE.y - boundsNW.y + boundsSE.height;
        // Half of a grid square in pixels. Hex height is sqrt(3) times it, so 40 pixels per cell
        // at grid scale 1 gives 20 and about 34.64.
        int size = _state.getPixelsPerCell() * _map.peekGridScale();
        size /= 2;
        double hexHeight = Math.sqrt(3) * size;

        if (_hexGridOverlay == null || _redrawBuffers) {
            _redrawGrids = false;
            HexGrid.setBorders(0.0);
            HexGrid.setHeight(hexHeight);
            _hexGridOverlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = _hexGridOverlay.createGraphics();
            Color gridColor;

            if (null != _map) {
                gridColor = _map.getGridColor();
            } else {
                gridColor = D20LF.C.Map.grid();
            }

            g2d.setColor(gridColor);
            g2d.setStroke(new BasicStroke(1.0f));

            // The column and row counts divide by pixels per cell with integer division before
            // scaling. A 1000-pixel-wide map at 40 pixels per cell and scale 1 gives ceil(25 *
            // 1.76) + 1 = 45 columns.
            int mapWidth = (int) (Math
                    .ceil(w / _state.getPixelsPerCell() * 1.76) / _map.peekGridScale()) + 1;
            int mapHeight = (int) (Math
                    .ceil(h / _state.getPixelsPerCell() * 1.14) / _map.peekGridScale()) + 1;

            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    HexGrid.drawHex(x, y, g2d);
                }
            }

            g2d.dispose();
        }

        g2.drawImage(_hexGridOverlay, boundsNW.x, boundsNW.y, this);
    }

    public void resetFogOfWarOverlay() {
    }

    public void setFogOfWarOverlay(BufferedImage fogOfWarOverlay) {
        _fogOfWarOverlay = fogOfWarOverlay;
    }

    /**
     * Draws the last built fog overlay with its top-left at the NW cell corner.
     */
    protected void paintFogOfWarOverlay(Graphics2D g2) {
        if (_map == null) {
            return;
        }
        refreshBounds(_sizeView, _redrawBuffers);


        if (_fogOfWarOverlay != null) {
            g2.drawImage(_fogOfWarOverlay, _boundsNW.x, _boundsNW.y, this);
        }
    }

    /**
     * When dirty, rebuilds the fog overlay as an image of the visible cells times pixels per cell,
     * and paints the subclass mask into it. 20 by 15 cells at 32 pixels give a 640 by 480 image.
     * Both flags are cleared afterwards, even when nothing was rebuilt.
     */
    public void updateFogOfWarOverlay() {
        if (_map == null) {
            return;
        }

        if (_fogOfWarOverlayDirty) {

            int w = _visibleCells.width;
            int h = _visibleCells.height;
            int ppc = _state.getPixelsPerCell();

            w *= ppc;
            h *= ppc;

            Color mask = Color.BLUE;

            if (null != _map) {

                mask = _map.getMaskColor();

                if (accessApp() instanceof DM) {
                    mask = new Color(mask.getRed(), mask.getGreen(), mask.getBlue(), Math.max(mask.getAlpha() - 160, 0));
                } else {
                    mask = new Color(0, 0, 0, mask.getAlpha());
                }

            }

            _fogOfWarOverlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = _fogOfWarOverlay.createGraphics();
            paintMask(g2d, _sizeView);
            g2d.dispose();
            boolean fileout = false;
            if (fileout) {
                try {
                    Dimension size = Rules.getInstance().getAbstractApp().accessMapView().getSize();
                    int factor = 1;
                    size = new Dimension((int) size.getWidth() * factor, (int) size.getHeight() * factor);

                    BufferedImage dimg = JAdvImageFactory.newFilled((int) size.getWidth(), (int) size.getHeight(),
                            Color.BLACK);
                    Graphics2D gd = (Graphics2D) dimg.getGraphics();
                    gd.setColor(Color.WHITE);
                    gd.drawImage(_fogOfWarOverlay, 0, 0, this);

                    File file = new File("debug/FOWOverlay_"
                            + Rules.getInstance().getAbstractApp().accessUsername()
                            + ".png");
                    FileCommon.ensurePathExists(file);
                    D20ImageUtil.writeToFile(file, dimg, Rules.getInstance().getAbstractApp().accessTabletop(), D20ImageUtil.Format.PNG);

                    gd.dispose();
                } catch (Exception e) {

                }
            }
        }

        _fogOfWarOverlayDirty = false;
        _resetFogOfWarOverlay = false;

    }

    /**
     * The next updateMaskOverlay then starts from a solid mask instead of rescaling the existing
     * one, which drops the revealed areas.
     */
    public void resetMaskOverlay() {
        _resetMaskOverlay = true;
        _maskOverlayDirty = true;
    }

    public void setMaskOverlay(BufferedImage maskOverlay) {
        _maskOverlay = maskOverlay;
    }

    /**
     * With the exploration preference off, the overlay is dropped and the map's exploration mode
     * is turned off, so updateMaskOverlay returns early from then on. With it on, the overlay is
     * drawn at the NW corner.
     */
    protected void paintMaskOverlay(Graphics2D g2) {
        if (!_app.accessPreferences().accessBoolean("isUseExplorationMode")) {
            _maskOverlay = null;
            _map.setUseExplorationMode(false);
            return;
        }

        g2.drawImage(_maskOverlay, _boundsNW.x, _boundsNW.y, this);
        _maskOverlayDirty = false;
    }

    /**
     * Keeps an exploration mask the size of the map in pixels and erases from it whatever the
     * shadow caster currently reports as visible, so revealed areas accumulate across calls.
     * refreshBounds must have set both corner bounds first.
     */
    public void updateMaskOverlay() {
        if (_map == null) {
            return;
        }

        if (!_map.isUseExplorationMode()) {
            return;
        }

        // Map extent in pixels, taken from the corner bounds.
        int w = _boundsSE.x - _boundsNW.x + _boundsSE.width;
        int h = _boundsSE.y - _boundsNW.y + _boundsSE.height;

        Color mask = Color.BLUE;

        // DM apps get the map's mask colour with alpha lowered by 160 and floored at 0, so alpha
        // 200 becomes 40. Other apps get black at the map's alpha.
        if (null != _map) {
            mask = _map.getMaskColor();
            if (accessApp() instanceof DM) {
                mask = new Color(mask.getRed(), mask.getGreen(), mask.getBlue(), Math.max(mask.getAlpha() - 160, 0));
            } else {
                mask = new Color(0, 0, 0, mask.getAlpha());
            }
        }

        if (_maskOverlayDirty) {
            // A fresh overlay is filled solid. Otherwise the old one is rescaled to the current
            // pixel size, so earlier reveals survive a zoom.
            if (_maskOverlay == null || _resetMaskOverlay) {
                _maskOverlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = _maskOverlay.createGraphics();
                g2d.setColor(mask);
                g2d.fillRect(0, 0, w, h);
                g2d.dispose();
            } else {
                Graphics2D g2d = _maskOverlay.createGraphics();

                Image mo_t = _maskOverlay;
                mo_t = mo_t.getScaledInstance(w,
                        h, Image.SCALE_SMOOTH);
                g2d.dispose();

                _maskOverlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2i = _maskOverlay.createGraphics();
                g2i.drawImage(mo_t, 0, 0, this);
                g2i.dispose();

            }

            BufferedImage view = new BufferedImage(_sizeView.width, _sizeView.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2l = view.createGraphics();


            Color light = Color.WHITE;

            g2l.setColor(light);
            g2l.drawImage(view, 0, 0, this);

            // The visible area is in view pixels, so it is painted white into a view-sized image
            // and then cropped to the part that covers the map.
            Area clipArea = peekShadows().peekCombinedVisibleArea();



            g2l.fill(clipArea);
            g2l.dispose();

            // Example: NW at (-100, -50), a 1200 by 900 map in pixels and a 1000 by 800 view. The
            // diff is (100, 50) and the crop starts at (0, 0), 1000 by 800. It lands at (100, 50)
            // in the overlay, which is the map pixel that view (0, 0) shows.
            int diffx = Math.max(_boundsNW.x + w - _sizeView.width, 0);
            int diffy = Math.max(_boundsNW.y + h - _sizeView.height, 0);
            int x = Math.max(_boundsNW.x, 0);
            int y = Math.max(_boundsNW.y, 0);
            int dx = 0;
            if (_boundsNW.x < 0) {
                dx = Math.abs(_boundsNW.x);
            }

            int dy = 0;
            if (_boundsNW.y < 0) {
                dy = Math.abs(_boundsNW.y);
            }
            BufferedImage clip = view.getSubimage(x, y,
                    Math.min(w - diffx, view.getWidth()),
                    Math.min(h - diffy, view.getHeight()));
            _lightsOverlay = new BufferedImage(w,
                    h, BufferedImage.TYPE_INT_ARGB);
            Graphics g2i = _lightsOverlay.createGraphics();
            g2i.drawImage(clip, dx, dy, this);
            g2i.dispose();

            Graphics2D g2d = _maskOverlay.createGraphics();
            // DST_OUT clears overlay alpha wherever the light image is opaque, cutting holes where
            // areas are visible.
            AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.DST_OUT);
            g2d.setComposite(ac);
            g2d.drawImage(_lightsOverlay, 0, 0, this);
            g2d.dispose();
        }

        _maskOverlayDirty = false;
        _resetMaskOverlay = false;
    }


    /**
     * Draws a square grid through a cached overlay. In local mode the overlay covers the map in
     * pixels at the NW corner. In global mode it covers the view plus one grid square on each
     * side, shifted so its lines stay in phase with the map's grid beyond the map edges.
     */
    protected void paintGrid(Graphics2D g2) {
        boolean _globalGrid = _map.isUseGlobalGrid();

        Dimension sizeMap = _map.getSize();
        int delta = _state.getPixelsPerCell();

        refreshBounds(sizeMap, _redrawBuffers);

        Rectangle boundsNW = _boundsNW;
        Rectangle boundsSE = _boundsSE;

        int w = boundsSE.x - boundsNW.x + boundsSE.width;
        int h = boundsSE.y - boundsNW.y + boundsSE.height;

        Point2D.Double delta_2 = new Point2D.Double(boundsNW.x, boundsNW.y);

        if (_globalGrid) {

            // This evaluates to the NW corner itself.
            Point2D.Double offset = new Point2D.Double(_sizeView.width - (_sizeView.width - boundsNW.x),
                    _sizeView.height - (_sizeView.height - boundsNW.y));

            // Example phase: with NW.x 130 and 40-pixel squares, ox is 3, px is 120 and the origin
            // is -30, so lines fall at -30, 10, 50 and on to 130. NW.x -130 gives ox -3
            // (truncation toward zero), px -120 and origin -50, again in phase.
            int ox = (int) (offset.x / (delta * _map.peekGridScale()));
            int oy = (int) (offset.y / (delta * _map.peekGridScale()));
            int px = ox * (delta * _map.peekGridScale());
            int py = oy * (delta * _map.peekGridScale());
            int oxx = boundsNW.x - px - (delta * _map.peekGridScale());
            int oyy = boundsNW.y - py - (delta * _map.peekGridScale());

            delta_2.setLocation(oxx, oyy);

            w = _sizeView.width + (delta * _map.peekGridScale()) * 2;
            h = _sizeView.height + (delta * _map.peekGridScale()) * 2;
        }

        if (_gridOverlay == null || _bufferGridDirty) {
            // a very large overlay may not fit in memory
            try {
                _gridOverlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            } catch (OutOfMemoryError ome) {
                return;

            }
            Graphics2D g2d = _gridOverlay.createGraphics();

            Color gridColor = Color.WHITE;

            if (null != _map) {
                gridColor = _map.getGridColor();
            } else {
                gridColor = D20LF.C.Map.grid();
            }

            g2d.setColor(gridColor);
            g2d.setStroke(new BasicStroke(1.0f));

            boolean showAllGrids = false;

            // At scale 1 or below, a line falls at every cell. The loops use <=, so a closing line
            // is drawn at the far edge when the size is a multiple of the step.
            if (_map.peekGridScale() <= 1 || showAllGrids) {

                for (int y = 0; y <= h; y += delta) {
                    g2d.drawLine(0, y, w, y);
                }
                for (int x = 0; x <= w; x += delta) {
                    g2d.drawLine(x, 0, x, h);
                }

            }

            // With a grid scale above 1, lines fall once per grid square; 40 pixels per cell at
            // scale 5 gives a line every 200 pixels.
            if (_map.peekGridScale() > 1) {
                int subdelta = _state.getPixelsPerCell() * _map.peekGridScale();

                if (showAllGrids) {
                    g2d.setStroke(new BasicStroke(2.0f));
                } else {
                    g2d.setStroke(new BasicStroke(1.0f));
                }

                for (int y = 0; y <= h; y += subdelta) {
                    g2d.drawLine(0, y, w, y);
                }
                for (int x = 0; x <= w; x += subdelta) {
                    g2d.drawLine(x, 0, x, h);
                }
            }

            g2d.dispose();
        }

        g2.drawImage(_gridOverlay, (int) delta_2.x, (int) delta_2.y, this);
    }

    /**
     * Each auto-scaling image is placed from its footprint in cells. In this class shouldDrawASI
     * returns true, so each one is drawn; subclasses can narrow that.
     */
    protected void paintASI(Graphics2D g2) {

        for (AutoScalingImage asi : _map.accessBundle_AutoScalingImage().accessBundle()) {

            Rectangle at = getFootprintBounds(asi.getFootprint());
            if (asi.determineIfItemIsVisible() || shouldDrawASI(asi)) {
                asi.paint(g2, this, at);
            }
        }

    }

    protected boolean shouldDrawASI(AutoScalingImage asi) {
        return true;
    }

    public void processASI(Graphics2D g2, AutoScalingImage item) {

    }

    protected boolean paintMapBoundary() {
        return false;
    }

    /**
     * Leaves the border colour everywhere outside the map's pixel rectangle and the map's canvas
     * colour inside it.
     */
    protected void paintMapBorder(Graphics2D g2, Dimension sizeMap) {

        g2.setColor(D20LF.C.Map.outOfBounds);

        g2.fillRect(0, 0, _sizeView.width, _sizeView.height);

        refreshBounds(sizeMap, _redrawBuffers);

        Rectangle boundsNW = _boundsNW;
        Rectangle boundsSE = _boundsSE;

        int w = boundsSE.x - boundsNW.x + boundsSE.width;
        int h = boundsSE.y - boundsNW.y + boundsSE.height;

        Area a = new Area(new Rectangle(0, 0, _sizeView.width, _sizeView.height));
        a.subtract(new Area(new Rectangle(boundsNW.x, boundsNW.y, w, h)));

        g2.setColor(D20LF.C.Map.border);
        g2.fill(a);

        g2.setColor(_map.getCanvasColor());
        g2.fillRect(boundsNW.x, boundsNW.y, w, h);
    }

    /**
     * Draws the weather browser image at the map's pixel size, from the NW corner.
     */
    protected void paintWeatherURLFloor(Graphics2D g2, Dimension sizeMap) {
        if (_map.peekWeatherURL() == null || _map.peekWeatherURL().isEmpty()) {

            return;
        }
        refreshBounds(sizeMap, _redrawBuffers);

        Rectangle boundsNW = _boundsNW;
        Rectangle boundsSE = _boundsSE;

        int w = boundsSE.x - boundsNW.x + boundsSE.width;
        int h = boundsSE.y - boundsNW.y + boundsSE.height;

        _weather = _app.accessTabletop().getWeatherBrowserImage(new Dimension(w, h));

        g2.drawImage(_weather, boundsNW.x, boundsNW.y, this);
    }

    /**
     * Without a weather URL, this clears the show-video flag and draws nothing. With one, it
     * fetches the browser image and stretches it over the map's pixel rectangle, using the corner
     * bounds last computed.
     */
    protected void paintURLWeather(Graphics2D g2, Dimension sizeMap, double alpha) {

        if (_map.peekWeatherURL() == null || _map.peekWeatherURL().isEmpty()) {
            _app.accessTabletop().setShowVideo(false);
            return;
        } else {
            _app.accessTabletop().setShowVideo(true);
            Dimension size = new Dimension(480, 260);
            _weather = _app.accessTabletop().getWeatherBrowserImage(size);

        }

        int w = _boundsSE.x - _boundsNW.x + _boundsSE.width;
        int h = _boundsSE.y - _boundsNW.y + _boundsSE.height;

        _weather = _weather.getScaledInstance(w, h, Image.SCALE_SMOOTH);

        g2.drawImage(_weather, _boundsNW.x, _boundsNW.y, this);
    }

    /**
     * Works like the weather layer but for the overlay URL; it also sets or clears the show-video
     * flag that drawMap reads.
     */
    protected void paintURLOverlay(Graphics2D g2, Dimension sizeMap, double alpha) {

        if (_map.peekOverlayURL() == null || _map.peekOverlayURL().isEmpty()) {
            _app.accessTabletop().setShowVideo(false);
            return;
        } else {
            _app.accessTabletop().setShowVideo(true);
            Dimension size = new Dimension(480, 260);
            _overlay = _app.accessTabletop().getOverlayBrowserImage(size);

        }

        int w = _boundsSE.x - _boundsNW.x + _boundsSE.width;
        int h = _boundsSE.y - _boundsNW.y + _boundsSE.height;

        _overlay = _overlay.getScaledInstance(w, h, Image.SCALE_SMOOTH);

        g2.drawImage(_overlay, _boundsNW.x, _boundsNW.y, this);
    }

    /**
     * Fetches the browser floor and stretches it over the map, scaled to the zoom in use. Origin
     * and warp offsets are stored in pixels at the reference zoom and converted through world
     * cells into view pixels relative to the NW corner.
     */
    protected void paintURLFloor(Graphics2D g2, Dimension sizeMap) {

        if (_map.peekURL() == null || _map.peekURL().isEmpty()) {
            _app.accessTabletop().setShowVideo(false);
            return;
        }
        _app.accessTabletop().setShowVideo(true);
        Dimension size = new Dimension(960, 480);
        _app.accessTabletop().setFloorSize(size);
        _floor = _app.accessTabletop().getBrowserImage(size);


        refreshBounds(sizeMap, _redrawBuffers);

        // The middle ZOOMS entry is the reference, and the state's zoom is an index into the same
        // array. If that middle entry were 32 and the current one 64, the factor would be 2.0.
        int defaultZoom = GenericMapViewState.ZOOMS[GenericMapViewState.ZOOMS.length / 2];
        int currentZoom = GenericMapViewState.ZOOMS[_state.getZoom()];

        double factor = (double) currentZoom / (double) defaultZoom;
        Point origin = _map.peekFloorURLOffset();
        Point offset = new Point(0, 0);

        Point shift = _map.peekShiftURLOffset();

        Point warp = new Point(0, 0);

        if (origin != null) {

            // A shift offset has to be stored whenever an origin is, because it is read without a
            // null check.
            double dxOrigin = (origin.x + shift.x) * factor / 2.0;
            double dyOrigin = (origin.y + shift.y) * factor / 2.0;

            // Subtracting the NW corner turns the converted point into an offset, because drawing
            // adds the corner back.
            Point2D.Double originWorld = mapFromPixelToWorld(dxOrigin, dyOrigin);
            offset = _app.accessMapView().resolvePixelLocationFromMapLocation(new Point2D.Float((float) originWorld.getX(), (float) originWorld.getY()));
            offset.x = offset.x - _boundsNW.x;
            offset.y = offset.y - _boundsNW.y;

        }

        if (_map.peekWarpURLOffset() != null) {
            warp = _map.peekWarpURLOffset();
            double wx = (double) warp.x * factor;
            double wy = (double) warp.y * factor;
            Point2D.Double wp = mapFromPixelToWorld(wx, wy);

            warp = _app.accessMapView().resolvePixelLocationFromMapLocation(new Point2D.Float((float) wp.getX(), (float) wp.getY()));
            warp.x = warp.x - _boundsNW.x;
            warp.y = warp.y - _boundsNW.y;
        }
        int w = _boundsSE.x - _boundsNW.x + _boundsSE.width;
        int h = _boundsSE.y - _boundsNW.y + _boundsSE.height;

        // The warp enlarges the drawn image beyond the map rectangle by its converted size.
        _floor = _floor.getScaledInstance(w + warp.x, h + warp.y, Image.SCALE_SMOOTH);

        g2.drawImage(_floor, _boundsNW.x + offset.x, _boundsNW.y + offset.y, this);
    }

    /**
     * Tiles come from the cache when one exists at this cell size; otherwise the provider's image
     * is scaled and cached first.
     */
    protected void paintCell(Graphics2D g2, Rectangle cellBounds, short[][] floor, int x, int y) {
        short ID = floor[y][x];
        Image img;

        if (_cacheFloor.isCached(ID, cellBounds.width, cellBounds.height))
            img = _cacheFloor.fetch(ID);
        else
            img = _cacheFloor.cache(ID, _imgProvider.getFloorImage(ID), cellBounds.width, cellBounds.height, this);

        g2.drawImage(img, cellBounds.x, cellBounds.y, this);
    }

    /**
     * The stroke is restored because walls may set their own.
     */
    protected void paintWalls(Graphics2D g2) {
        Stroke stroke = g2.getStroke();
        for (GenericMapWall wall : _map.getWalls()) {
            wall.draw(g2, this);
        }
        g2.setStroke(stroke);
    }

    /**
     * DM apps draw every item and PC apps draw items flagged visible; other apps need both the
     * flag and the item's own visibility check. Only items whose pixel bounds touch the view are
     * painted, and isItemVisible decides how each is drawn.
     */
    protected void paintItems(Graphics2D g2) {
        int pixelsPerCell = _state.getPixelsPerCell();

        for (PublicItemInPlay item : _map.getItems()) {
            if ((item.isVisible() && item.determineIfItemIsVisible())
                    || (item.isVisible() && _app instanceof PC) || _app instanceof DM) {

                Rectangle bounds = getFootprintBounds(item.getFootprint());
                if (bounds.intersects(0, 0, _sizeView.width, _sizeView.height))
                    item.paint(_app, g2, _imgProvider, this, bounds, pixelsPerCell, isItemVisible(item), false, false,
                            false, _binderStatus, _showBorder, _units);
            }
        }
    }

    public abstract boolean showDamage();

    public abstract boolean showDamageNumeric();

    public abstract boolean showStatus();

    public abstract boolean showHPZero();

    /**
     * Runs once for the Below and once for the Above layer. For each creature in the snapshot it
     * decides whether the creature shows in this pass, then draws its trail, selection mark,
     * token, initiative cue and movement label. Creatures off screen are gathered and drawn as
     * edge arrows after the loop. Nothing draws until a visibility mask exists.
     */
    protected void paintCreatures(Graphics2D g2, MapMarker.Layer layer) {
        boolean debug = Rules.getInstance().getAbstractApp().accessPreferences()
                .accessBoolean("enableVerboseDispatchLogging");
        if (debug) {
            lg.warn(">>>>> PAINTING ON " + layer + " <<<<<");
        }
        int pixelsPerCell = _state.getPixelsPerCell();

        BufferedImage vm = ShadowRender.getInstance().accessVisibilityMask().peek();
        if (vm == null) {
            return;
        }

        Point mousePos = null;
        // On Mac the pointer position is not read and stays null; the reticle path is disabled
        // there too.
        if (!Environment.isMac()) {
            mousePos = _app.accessTabletop().getMousePosition();
        }

        ArrayList<AbstractCreatureInPlay> offscreen = new ArrayList<AbstractCreatureInPlay>();
        MobSelectionModel selected = _app.accessSelectedCreatures();

        Rules.getInstance().getAbstractApp().accessMapView().rebuildCellsVisible();

        ArrayList<AbstractCreatureInPlay> creaturesToAdd = new ArrayList<>();
		for (AbstractCreatureInPlay mob : _creaturesToPaint) {

            // UINs of 100000 or more are skipped here, as in isMobVisible.
            if (mob.getUIN() >= 100000) {
                continue;
            }

            Rectangle mobFootprint = mob.getFootprint();
            Rectangle mobBounds = getFootprintBounds(mobFootprint);

            // A null map UIN counts as being on this map.
            if (mob.getMapUIN() != null && !mob.getMapUIN().equals(accessMap().getUIN())
                    || mob.getUIN() >= 100000) {
                continue;// does not appear on this map
            }
            // Appending to _creaturesToPaint inside this loop would throw
            // ConcurrentModificationException, so missing creatures are collected here and added
            // after the loop.
            if (!_creaturesToPaint.contains(mob) || !accessCreatures().contains(mob)) {
                creaturesToAdd.add(mob);

            }

            // creature may have a changed location
            assignMobLocation(mob, mob.getLocation());

            try {
                boolean visible = false;
                boolean owned = mob.isOwnedByOrPublic(_app.accessUsername());
                boolean teamAbove = D20LF.Team.TEAMS[mob.getTemplate().getTeam()].isPaintAbove();
                int mask = 0, g = 0, b = 0;
                // Five sample points: the centre, and four points inset by a tenth of the token
                // width from each corner. Bounds (100, 100, 40, 40) give (120, 120), (104, 104),
                // (136, 136), (104, 136) and (136, 104).
                Point2D[] checks = new Point2D[5];
                double factor = mobBounds.getWidth() * 0.1;
                checks[0] = new Point2D.Double(mobBounds.x + (mobBounds.width / 2), mobBounds.y + (mobBounds.height / 2));
                checks[1] = new Point2D.Double(mobBounds.x + factor, mobBounds.y + factor);
                checks[2] = new Point2D.Double(mobBounds.x + mobBounds.width - factor,
                        mobBounds.y + mobBounds.height - factor);
                checks[3] = new Point2D.Double(mobBounds.x + factor, mobBounds.y + mobBounds.height - factor);
                checks[4] = new Point2D.Double(mobBounds.x + mobBounds.width - factor, mobBounds.y + factor);

                boolean offScreen = false;

                // A token counts as off screen when its top-left sample lies past the right or
                // bottom edge, or its bottom-right sample lies before the left or top edge.
                if (checks[1].getX() > _sizeView.width) {
                    offScreen = true;
                } else if (checks[1].getY() > _sizeView.height) {
                    offScreen = true;
                } else if (checks[2].getX() < 0) {
                    offScreen = true;

                } else if (checks[2].getY() < 0) {
                    offScreen = true;
                }

                // DM Block
                if (_app instanceof DM) {

                    if (offScreen) {
                        offscreen.add(mob);
                        if (debug)
                            lg.debug(mob.getName() + " skipping due to offscreen");
                        continue;
                    }

                    mask = ((CreatureInPlay) mob).getVisibilityMask();
                    if (debug)
                        lg.debug(mob.getName() + " default mask is " + mask);
                    // For DM apps, any non-zero mask counts as visible and zero as hidden.
                    if (mask == Integer.MAX_VALUE) {
                        visible = true;
                    } else if (mask > 0) {
                        visible = true;
                    } else if (mask < 0) {
                        visible = true;
                    } else if (mask == 0) {
                        visible = false;
                    }

                    // With fog polygons or easy fog, the mask image is sampled at the five
                    // view-pixel points. The first non-black sample makes the creature visible;
                    // all-black samples, or points outside the image, leave it hidden.
                    if (!_map.getFOWPolygons().isEmpty() || _map.hasEasyFOW()) {
                        if (debug) {
                            lg.warn(mob.getName() + " processing by corners");
                        }

                        if (vm == null) {
                            return;
                        }

                        for (int i = 0; i < checks.length; i++) {
                            try {

                                int c = vm.getRGB((int) checks[i].getX(), (int) checks[i].getY());
                                int r = (c & 0x00ff0000) >> 16;
                                g = (c & 0x0000ff00) >> 8;
                                b = c & 0x000000ff;

                                if (r == 0 && g == 0 && b == 0) {
                                    visible = false;
                                } else {
                                    visible = true;
                                    break;
                                }
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                visible = false;
                            }
                        }

                        if (mob.isVisible() != visible) {
                            if (debug) {
                                lg.warn("sent creature and updated visibility...");
                            }

                        }


                        if (debug) {
                            lg.warn(mob.getName() + " has visibility " + visible);
                        }

                        if (debug) {
                            lg.warn(mob.getName() + " default mask is " + mask);
                        }

                        // A positive mask also paints the creature as if its team paints above.
                        if (mask > 0) {
                            teamAbove = true;
                        }

                        // Creatures with no owner count as owned.
                        if (owned == false
                                && (_app.accessUsername().equals(mob.getOwner()) || mob.getOwner() == null)) {
                            owned = true;
                        }
                        // On the Below pass, owned or above creatures are skipped; the DM branch
                        // applies no layer filter on the Above pass.
                        if (MapMarker.Layer.Below == layer
                                && (teamAbove || owned || (MapMarker.Layer.Above == layer && owned == false && teamAbove == false))) {
                            continue;
                        }
                        if (debug) {
                            lg.warn(mob.getName() + " has visibility " + visible);
                        }

                    } else {
                        // Without fog geometry, a DM creature is visible when its mask is non-zero
                        // or it is owned.
                        if (mask != 0) {
                            visible = true;
                        }
                        if (owned == false
                                && (_app.accessUsername().equals(mob.getOwner()) || mob.getOwner() == null)) {
                            owned = true;
                        }
                        if (owned) {
                            visible = true;
                        }

                        if (MapMarker.Layer.Below == layer
                                && (teamAbove || owned || (MapMarker.Layer.Above == layer && owned == false && teamAbove == false))) {
                            continue;
                        }

                    }
                } else {
                    // PC Block
                    debug = ((debug && owned));

                    if (offScreen) {
                        if (owned) {
                            offscreen.add(mob);
                            if (debug)
                                lg.warn(mob.getName() + " skipping due to offscreen");
                        }
                        continue;
                    }


                    mask = ((PublicCreatureInPlay) mob).getVisibilityMask();
                    if (!_map.getFOWPolygons().isEmpty() || _map.hasEasyFOW()) {
                        if (debug) {
                            lg.warn(mob.getName() + " default mask is " + mask);
                        }
                        // Unowned creatures that do not paint above and have a zero mask are
                        // skipped before any layer test.
                        if (mask == 0 && !owned && !teamAbove) {
                            continue;
                        }

                        if (mask > 0) {
                            teamAbove = true;
                        }

                        // For PC apps, owned or above creatures draw only on the Above pass and
                        // all others only on Below. Each is drawn in at most one pass, either over
                        // or under the fog mask.
                        if (MapMarker.Layer.Below == layer && (teamAbove || owned)
                                || MapMarker.Layer.Above == layer && owned == false && teamAbove == false) {
                            continue;
                        }

                        // With a non-zero mask the creature is visible unless the PC's fog check
                        // hides it, and its own visible flag can still make it visible. With a
                        // zero mask the flag alone decides.
                        if (mask != 0) {
                            visible = !((PC) _app).isHiddenByFogOfWar(mob, ((PC) _app).buildDefaultMapAccess())
                                    || mob.isVisible();
                        } else {
                            visible = mob.isVisible();
                        }

                        if (owned == false && (_app.accessUsername().equals(mob.getOwner()))) {
                            owned = true;
                        }

                        if (debug) {
                            lg.warn(mob.getName() + " has visibility " + visible);
                        }

                        if (debug) {
                            lg.warn(mob.getName() + ", owned = " + owned + " layer = " + layer + " vis = " + visible
                                    + " team above " + teamAbove);
                        }


                        if (!teamAbove && !owned && !visible) {
                            if (debug)
                                lg.warn(mob.getName() + " skipping...");
                            continue;
                        }
                    } else {
                        if (mask != 0) {
                            visible = true;
                        }
                        if (owned) {
                            visible = true;
                        }

                        if (MapMarker.Layer.Below == layer && (teamAbove || owned)
                                || MapMarker.Layer.Above == layer && owned == false && teamAbove == false) {
                            continue;
                        }

                        if (!teamAbove && !owned && !visible) {
                            if (debug)
                                lg.warn(mob.getName() + " skipping...");
                            continue;
                        }
                    }
                }

                /*
                 * If creature state mismatch, set to visibility state
                 */
                if (mob.isVisible() != visible) {
                    mob.setVisible(visible);
                }

                // paintAbove and owned creatures are drawn even when not visible in FoW
                boolean drawMob = false;

                if (visible) {
                    drawMob = true;
                }

                // Owned and above creatures are drawn even when not visible. DM apps draw every
                // creature that reaches this point and pass the visible flag on to the token.
                if (owned || teamAbove) {
                    drawMob = true;
                }
                if (debug)
                    lg.info("[PaintCreature] mob " + mob.getName() + " has drawMob status of " + drawMob + " on layer " + layer);
                try {
                    lg.info("[PaintCreature] " + mob.getName() + " drawMob: " + drawMob + " @ " + mob.getMovement().accessReturnPath());
                } catch (Exception e) {

                }

                if (!drawMob && !(_app instanceof DM))
                    continue;

                // The trail is painted first so the token covers its end.
                if (mob.hasMovement()) {
                    paintCreatures_Movement(g2, mob, pixelsPerCell);
                }


                if (selected.isSelected(mob)) {
                    Color color = D20LF.Team.color(mob.getTemplate().getTeam());
                    g2.setColor(D20LF.C.withAlpha(color, 200));
                    Stroke stroke = g2.getStroke();

                    // Below zoom index 10 the selection mark is a square outline with a dark fill;
                    // from 10 up it is an oval.
                    if (_state.getZoom() < 10) {
                        g2.setStroke(new BasicStroke(5));
                        g2.drawRect(mobBounds.x, mobBounds.y, mobBounds.width, mobBounds.height);
                        g2.setColor(new Color(0, 0, 0, 100));
                        g2.fillRect(mobBounds.x, mobBounds.y, mobBounds.width, mobBounds.height);
                    } else {
                        g2.setStroke(new BasicStroke(5));
                        g2.drawOval(mobBounds.x, mobBounds.y, mobBounds.width, mobBounds.height);
                        g2.setColor(new Color(0, 0, 0, 100));
                        g2.fillOval(mobBounds.x, mobBounds.y, mobBounds.width, mobBounds.height);
                    }
                    g2.setStroke(stroke);
                }

                // Shrinks or grows the bounds about their centre by the rule factor for the
                // creature's size.
                resizeBounds(mobBounds, mob.accessSize());

                int ppc = pixelsPerCell * getGridScale();

                String showStatus;

                // An unset or empty map setting falls back to "All Tokens". "none" hides status;
                // any other value shows it only on the user's own or public creatures, or to the
                // gm role. Comparisons ignore case.
                if (_app.accessMapView().accessMap().isShowStatusMarkers() != null
                        && !_app.accessMapView().accessMap().isShowStatusMarkers().isEmpty()) {
                    showStatus = _app.accessMapView().accessMap().isShowStatusMarkers();
                } else {
                    showStatus = "All Tokens";
                }
                boolean showStat = true;

                if (showStatus.equalsIgnoreCase("all tokens")) {
                    showStat = true;
                } else if (showStatus.equalsIgnoreCase("none")) {
                    showStat = false;
                } else if (showStatus.isEmpty()) {
                    showStat = false;
                } else if (mob.isOwnedByOrPublic(_app.accessUsername()) || _app.accessRole().equalsIgnoreCase("gm")) {
                    showStat = true;
                } else {
                    showStat = false;
                }

                mob.paint(_app, g2, _imgProvider, this, mobBounds, ppc, visible, _showRotatedPic, _showRotatedArrow, showDamage(), _binderStatus, _showBorder, _units, showStat);

                if (selected.isSelected(mob)) {

                }

                boolean useMovementRadius = false;
                if (useMovementRadius) {
                    if (_movementRadius == null) {
                        _movementRadius = new Light();
                        _movementRadius.setName("Movement Radius Helper");
                        if (!_map.getLights().contains(_movementRadius)) {
                            _map.getLights().add(_movementRadius);
                        }
                        _movementRadius.setVisible(false);
                    }
                }


                // During initiative, the current creature gets the backdrop arrows when it is on
                // this map and on screen; DM apps skip the screen test. PC apps clear movement
                // from the other creatures.
                if (_app.accessGame().isInInit()) {
                    AbstractCreatureInPlay current = (AbstractCreatureInPlay) _init.accessCurrentCreature();
                    if (current != null) {
                        if (current.equals(mob)) {
                            if (useMovementRadius) {
                                if (!_map.getLights().contains(_movementRadius)) {
                                    _map.getLights().add(_movementRadius);
                                }

                                if (current.getMovement() == null) {
                                    _movementRadius.setPosition(current.resolveCenter());
                                } else {
                                    _movementRadius.setPosition(current.getMovement().accessStartOfPath());
                                }
                                _movementRadius.setRadius(current.getTemplate().getSpeed() * 2);
                                _movementRadius.setRing(Color.RED);
                                _movementRadius.setInnerRing(Color.ORANGE);
                                _movementRadius.setVisible(true);
                            }

                            Long mapUIN = current.getMapUIN();
                            if (mapUIN != null && mapUIN.equals(_map.getUIN())) {
                                if (mobBounds.intersects(0, 0, _sizeView.width, _sizeView.height)
                                        || _app instanceof DM) {
                                    paintCreatures_CurrentBackdrop(g2, current, mobBounds, pixelsPerCell);
                                }
                            }

                        } else if (_app instanceof PC && mob.hasMovement()) {
                            mob.setMovement(null);
                        }
                    }
                } else {
                    if (useMovementRadius) {
                        if (!_map.getLights().contains(_movementRadius)) {
                            _map.getLights().add(_movementRadius);
                        }
                        _movementRadius.setVisible(false);
                    }
                }

                if (_app.isCreatureIDShowing()) {
                    D20LF.FX.paintMessageOverAlpha(g2, Long.toString(mob.getUIN()), mobBounds, pixelsPerCell);
                }

                _drawReticle = _app.accessPreferences().accessBoolean("enableMovementMouseReticle");



                boolean hasMovement = false;

                // Movement counts only when the path ends somewhere other than the creature's
                // current cell.
                if (mob.hasMovement() && mob.getMovement().accessEndOfPath() != null && mob.getLocation() != null) {

                    if (mob.compareLocation(mob.getMovement().accessEndOfPath())) {
                        hasMovement = false;
                    } else {
                        hasMovement = true;
                    }
                }

                if (hasMovement) {


                    if (Environment.isMac()) {
                        _drawReticle = false;
                    }

                    // The reticle shows only in move mode while the default instrument is
                    // dragging. It draws a target vector from the creature to the pointer cell and
                    // the distance next to the pointer.
                    if (_drawReticle == true) {
                        if (_useAction) {
                            _useAction = false;
                        }

                        if (_useMove) {

                            if (hasMovement && _app.accessMapConsoleView().accessDefaultInstrument().isDragHappening()) {


                                try {
                                    Color clr = (mob.getTemplate().getTeam() != 4)
                                            ? D20LF.Team.color(mob.getTemplate().getTeam())
                                            : Color.white;
                                    Paint oldPaint = g2.getPaint();

                                    Point2D.Float mouse = new Point2D.Float((float) mousePos.getX(), (float) mousePos.getY());

                                    Paint paint = new RadialGradientPaint(mouse, mobBounds.width,
                                            new float[]{0f, 0.5f, 1f},
                                            new Color[]{new Color(0.8f, 0.8f, 0.8f, 0.00f), clr, clr});




                                    Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
                                    attributes.put(TextAttribute.TRACKING, -0.1);
                                    attributes.put(TextAttribute.JUSTIFICATION, 0);
                                    attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

                                    Font font = new Font(Font.SERIF, Font.PLAIN, 30).deriveFont(attributes);
                                    FontRenderContext frc = g2.getFontRenderContext();
                                    Point mobLoc = mob.getLocation();

                                    Point mouseLoc = resolveLocation_Cell(_instrument.accessMouseEvent(), true);

                                    D20ImageEffects.drawTargetVector2D( g2, this, mobLoc, mouseLoc);

                                    String units = _app.formatUnits(MapObjectMovementModel.resolveDistance(mobLoc,
                                            mouseLoc, _app.accessCountDiagonalAsExtra()));

                                    String s = " " + units + " ";

                                    GlyphVector gv = font.createGlyphVector(frc, s);

                                    // Each glyph is drawn as an outline twice: first a wide light
                                    // stroke as a halo, then a dark fill.
                                    int length = gv.getNumGlyphs();
                                    for (int i = 0; i < length; i++) {
                                        Point2D p = gv.getGlyphPosition(i);
                                        Shape glyph = gv.getGlyphOutline(i);

                                        Point offset = new Point(0, 0);

                                        if (mouseLoc.x - mobLoc.x > 0) {
                                            offset.setLocation(-1, offset.y);
                                        } else if (mouseLoc.x - mobLoc.x < 0) {
                                            offset.setLocation(1, offset.y);
                                        }

                                        if (mouseLoc.y - mobLoc.y > 0) {
                                            offset.setLocation(offset.x, -1);
                                        } else if (mouseLoc.y - mobLoc.y < 0) {
                                            offset.setLocation(offset.x, 1);
                                        }


                                        // The label sits half a token height plus 10 pixels above
                                        // the pointer, or below it when the pointer cell is above
                                        // the creature; a 60-pixel token puts it 40 pixels away.
                                        int w = mobBounds.width / 2;
                                        int h = mobBounds.height / 2 + 10;

                                        // place the glyph next to the mouse
                                        double tx = mouse.getX() + p.getX() - w + (glyph.getBounds().getWidth() / 2.0);
                                        double ty = p.getY() + mouse.getY() - h;

                                        if (offset.x == 0) {
                                            tx = mouse.getX() + p.getX() - w + (glyph.getBounds().getWidth() / 2.0);

                                        }

                                        if (offset.y == 1) {
                                            ty = mouse.getY() + p.getY() + h + glyph.getBounds().getHeight();
                                        }


                                        AffineTransform at = AffineTransform.getTranslateInstance(tx, ty);


                                        Shape transformedGlyph = at.createTransformedShape(glyph);
                                        g2.setColor(new Color(200, 200, 200, 120));
                                        g2.setStroke(new BasicStroke(4));

                                        g2.draw(transformedGlyph);

                                        g2.setColor(new Color(0, 0, 0, 200));

                                        g2.fill(transformedGlyph);
                                    }

                                    g2.setPaint(oldPaint);

                                } catch (Exception e) {
                                }

                            }

                        }
                    } else {

                        // Without the reticle, the path length is shown in a colour set by its
                        // ratio to the creature's speed.
                        double distance = 0;

                        try {
                            distance = mob.getMovement().resolveDistanceDouble(_app.accessCountDiagonalAsExtra());
                        } catch (NullPointerException e) {
                        }

                        Paint oldPaint = g2.getPaint();
                        LoggingManager.info(getClass(), mob.getName() + " hasMovement " + hasMovement + " distance " + distance);

                        if (hasMovement && distance > 0) {

                            try {

                                Color clr = (mob.getTemplate().getTeam() != 4)
                                        ? D20LF.Team.color(mob.getTemplate().getTeam())
                                        : Color.white;


                                Point2D.Float mouse = new Point2D.Float((float) mousePos.getX(), (float) mousePos.getY());

                                Paint paint = new RadialGradientPaint(mouse, mobBounds.width,
                                        new float[]{0f, 0.5f, 1f},
                                        new Color[]{new Color(0.8f, 0.8f, 0.8f, 0.00f), clr, clr});

                                Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();


                                attributes.put(TextAttribute.TRACKING, -0.1);
                                attributes.put(TextAttribute.JUSTIFICATION, 0);
                                attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

                                Font font = new Font(Font.SERIF, Font.PLAIN, 30).deriveFont(attributes);
                                FontRenderContext frc = g2.getFontRenderContext();
                                Point mobLoc = mob.getMovement().accessStartOfPath();

                                Point mouseLoc = resolveLocation_Cell(_instrument.accessMouseEvent(), true);

                                // Ratio of path length in grid squares to speed: a distance of 60
                                // at grid scale 2 becomes 30, and speed 30 gives 1, drawn green.
                                // Above 1 up to 2 is gold, up to 4 orange, and beyond that red.
                                // Template speed wins when positive, otherwise the legacy speed is
                                // used. A speed of 0 makes the ratio infinite, so red.
                                double dist = distance / getGridScale();

                                int speed = mob.getTemplate().accessSpeeds().accessLegacySpeed();

                                if (mob.getTemplate().getSpeed() > 0) {
                                    speed = mob.getTemplate().getSpeed();
                                }

                                Color fontColor = new Color(50, 205, 50);

                                double ratio = (dist / (double) speed);

                                if (ratio <= 1) {
                                    fontColor = new Color(50, 205, 50);
                                } else if (ratio <= 2) {
                                    fontColor = new Color(255, 215, 0);
                                } else if (ratio <= 4) {
                                    fontColor = new Color(255, 165, 0);
                                } else {
                                    fontColor = new Color(255, 0, 0);
                                }


                                // The text shows the raw distance, truncated, in app units.
                                String units = _app.formatUnits((int) distance);


                                String s = " " + units + " ";

                                GlyphVector gv = font.createGlyphVector(frc, s);

                                int length = gv.getNumGlyphs();
                                for (int i = 0; i < length; i++) {
                                    Point2D p = gv.getGlyphPosition(i);
                                    Shape glyph = gv.getGlyphOutline(i);

                                    Point offset = new Point(0, 0);
                                    if (mouseLoc.x - mobLoc.x > 0) {
                                        offset.setLocation(-1, offset.y);
                                    } else if (mouseLoc.x - mobLoc.x < 0) {
                                        offset.setLocation(1, offset.y);
                                    }
                                    if (mouseLoc.y - mobLoc.y > 0) {
                                        offset.setLocation(offset.x, -1);
                                    } else if (mouseLoc.y - mobLoc.y < 0) {
                                        offset.setLocation(offset.x, 1);
                                    }


                                    int w = mobBounds.width / 2;
                                    int h = mobBounds.height / 2 + 10;

                                    // place the glyph next to the mouse
                                    double tx = mouse.getX() + p.getX() - w + (glyph.getBounds().getWidth() / 2.0);
                                    double ty = p.getY() + mouse.getY() - h;
                                    if (offset.x == 0) {
                                        tx = mouse.getX() + p.getX() - w + (glyph.getBounds().getWidth() / 2.0);

                                    }

                                    if (offset.y == 1) {
                                        ty = mouse.getY() + p.getY() + h + glyph.getBounds().getHeight();
                                    }


                                    AffineTransform at = AffineTransform.getTranslateInstance(tx, ty);


                                    Shape transformedGlyph = at.createTransformedShape(glyph);

                                    g2.setColor(fontColor);
                                    g2.setStroke(new BasicStroke(4));

                                    g2.draw(transformedGlyph);

                                    g2.setColor(new Color(0, 0, 0, 200));

                                    g2.fill(transformedGlyph);
                                }

                                g2.setPaint(oldPaint);

                            } catch (Exception e) {
                            }
                        }


                    }
                }


            } catch (Exception e) {
                LoggingManager.severe(GenericMapView.class, "Failed to paint ctr: " + mob, e);
            }
        }
        // These are the deferred additions from the loop above.
        for (AbstractCreatureInPlay ctr : creaturesToAdd) {
            // Creatures queued in the loop go back into the list accessCreatures returns and into
            // the snapshot, each only if absent.
            if (!accessCreatures().contains(ctr)) {
                accessCreatures().add(ctr);
            }
            if (!_creaturesToPaint.contains(ctr)) {
                _creaturesToPaint.add(ctr);
            }
        }

        // Arrows are drawn after every token so they sit on top.
        for (AbstractCreatureInPlay ctr : offscreen) {
            paintCreatures_Offscreen(g2, ctr, pixelsPerCell);
        }

    }

    public void paintInitMarker(Graphics2D g2) {
    }

    /**
     * Insets the token by pixels per cell over 12 times the grid scale, at least 1, with corner
     * arcs of half the bounds. When the scale exceeds 1, the arcs are rounded down to a multiple
     * of the scale. At 48 pixels and scale 1, a 48-pixel token becomes a 40-pixel rectangle inset
     * by 4 with arc 24. At scale 2, a 90-pixel width gives arc 44 instead of 45. The scale comes
     * from the app's map view, not from a parameter.
     */
    public static Shape clip_RoundedRectangle(Rectangle mobBounds, int pixelsPerCell) {

        int scale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();


        int tabX = Math.max(1, pixelsPerCell / (12 * scale));
        int tabY = Math.max(1, pixelsPerCell / (12 * scale));

        int aw = mobBounds.width / 2;
        int ah = mobBounds.height / 2;

        if (scale > 1) {
            aw = ((mobBounds.width / scale) / 2) * scale;
            ah = ((mobBounds.height / scale) / 2) * scale;
        }
        return new RoundRectangle2D.Float(mobBounds.x + tabX,
                mobBounds.y + tabY,
                mobBounds.width - (tabX * 2),
                mobBounds.height - (tabY * 2),
                aw,
                ah);
    }

    /**
     * Sizes 0 to 4 take their factor from the RESIZE_BOUNDS rule; other sizes keep 1.0. The
     * rectangle is scaled about its centre, so 40 by 40 at factor 0.5 moves in by 10 and becomes
     * 20 by 20. setFrame rounds to whole pixels.
     */
    private void resizeBounds(Rectangle mobBounds, byte size) {
        double xOffset = 0.0;
        double yOffset = 0.0;

        double reScaler = 1.0;
        double[] val = new double[]{};
        try {
            val = (double[]) Rules.getInstance().getFieldValue("Rules.Size.RESIZE_BOUNDS");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Rules.getInstance().getAbstractApp().accessMapView().getGridScale();

        switch (size) {
            case 0:
                reScaler = val[0];
                break;
            case 1:
                reScaler = val[1];
                break;
            case 2:
                reScaler = val[2];
                break;
            case 3:
                reScaler = val[3];
                break;
            case 4:
                reScaler = val[4];
                break;

        }
        xOffset = ((mobBounds.getWidth() - (mobBounds.getWidth() * reScaler)) / 2);
        yOffset = ((mobBounds.getHeight() - (mobBounds.getHeight() * reScaler)) / 2);
        mobBounds.setFrame(mobBounds.getX() + xOffset, yOffset + mobBounds.getY(), mobBounds.getWidth() * reScaler,
                mobBounds.getHeight() * reScaler);
    }

    public abstract boolean isCreatureVisible(AbstractCreatureInPlay creature);

    public abstract boolean isItemVisible(PublicItemInPlay item);

    /**
     * Draws the return path only while it applies. Outside initiative, a creature at the path end
     * clears it; in initiative, a creature that is neither current nor moving clears it. The path
     * is drawn twice: a translucent swath as wide as the footprint, then a thin line. At 40 pixels
     * per cell, a 2-cell creature gets 80 and 8 pixels.
     */
    private void paintCreatures_Movement(Graphics2D g2, AbstractCreatureInPlay mob, int pixelsPerCell) {
        MapObjectMovementModel movement = mob.getMovement();
        if (movement == null)
            return;

        if (movement.getReturnPath() == null || movement.getReturnPath().isEmpty())
            return;

        if (!_app.accessGame().isInInit() && movement.accessEndOfPath().equals(mob.getLocation())) {
            mob.getMovement().accessReturnPath().clear();
            return;
        }

        if (_app.accessGame().isInInit() && !mob.equals(_app.accessGame().accessCurrentCreature())
                && !movement.isMoving()) {
            mob.getMovement().accessReturnPath().clear();
            return;
        }

        Rectangle footprint = mob.getFootprint();
        Stroke oldStroke = g2.getStroke();

        BasicStroke strokeSwath = new BasicStroke(pixelsPerCell * footprint.width, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
        BasicStroke strokePath = new BasicStroke(Math.max(1, pixelsPerCell / 5), BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);

        g2.setColor(D20LF.C.withAlpha(D20ImageEffects.OFF_WHITE, 95));

        ArrayList<Point> path = new ArrayList<>(movement.accessReturnPath());
        // The current location is appended to a copy of the movement's return path list, so the
        // drawn line ends at the creature.
        path.add(mob.getLocation());

        GeneralPath pathToDraw = new GeneralPath();
        Iterator<Point> i = path.iterator();
        Point at = i.next();
        // The footprint is moved to each path point so its centre in pixels marks the path, which
        // keeps large creatures' trails centred.
        footprint.x = at.x;
        footprint.y = at.y;
        Rectangle bounds = getFootprintBounds(footprint);

        pathToDraw.moveTo(bounds.x + (bounds.width / 2), bounds.y + (bounds.height / 2));

        while (i.hasNext()) {
            at = i.next();
            footprint.x = at.x;
            footprint.y = at.y;
            bounds = getFootprintBounds(footprint);

            pathToDraw.lineTo(bounds.x + (bounds.width / 2), bounds.y + (bounds.height / 2));
        }

        g2.setStroke(strokeSwath);
        g2.draw(pathToDraw);

        g2.setStroke(strokePath);
        g2.draw(pathToDraw);

        g2.setStroke(oldStroke);
    }

    /**
     * Draws a 30-pixel stroke at the view edge pointing toward an off-screen creature. A creature
     * in the focus cell's column or row uses the focus pixel on the top, bottom, left or right
     * edge. Otherwise theta is the direction from the focus cell to the creature, positive upward,
     * laid out around the view centre. split is the angle of the view diagonal: steeper angles hit
     * the top or bottom edge, shallower ones a side.
     */
    private void paintCreatures_Offscreen(Graphics2D g2, AbstractCreatureInPlay mob, int pixelsPerCell) {
        Stroke stroke = g2.getStroke();
        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }
        Point focus = _state.getFocus();
        Point focusPixel = getCellLocation(focus);
        Point mobCenter = mob.resolveCenter();

        g2.setColor(D20LF.C.withAlpha(D20LF.Team.color(mob.getTemplate().getTeam()), 140));

        g2.setStroke(new BasicStroke(Math.max(1, pixelsPerCell / 4)));

        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int len = 30;

        if (focus.x == mobCenter.x) {
            x1 = focusPixel.x;
            x2 = x1;
            if (mobCenter.y < focus.y) {
                y1 = 0;
                y2 = len;
            } else {
                y1 = _sizeView.height - 1;
                y2 = y1 - len;
            }

        } else if (focus.y == mobCenter.y) {
            y1 = focusPixel.y;
            y2 = y1;
            if (mobCenter.x < focus.x) {
                x1 = 0;
                x2 = len;
            } else {
                x1 = _sizeView.width - 1;
                x2 = x1 - len;
            }

        } else if (mobCenter.x > focus.x) {
            double theta;
            theta = -Math.atan((double) (mobCenter.y - focus.y) / (double) (mobCenter.x - focus.x));
            // In an 800 by 600 view, split is about 36.87 degrees. A creature up and to the right
            // at 45 degrees hits the top edge at x 400 + 300 / tan 45 = 700, and the stroke ends
            // near (678, 21).
            double split = Math.atan((double) _sizeView.height / _sizeView.width);
            if (theta >= 0) {
                if (theta >= split) {
                    x1 = _centerView.x + (int) ((double) _centerView.y / (Math.tan(theta)));
                    y1 = 0;
                } else {
                    x1 = _sizeView.width - 1;
                    y1 = _centerView.y - (int) ((double) _centerView.x * (Math.tan(theta)));
                }
                x2 = (int) (x1 - (len * Math.cos(theta)));
                y2 = (int) (y1 + (len * Math.sin(theta)));

            } else {
                theta = -theta;

                if (theta < split) {
                    x1 = _sizeView.width - 1;
                    y1 = _centerView.y + (int) ((double) _centerView.x * (Math.tan(theta)));

                } else {
                    x1 = _centerView.x + (int) ((double) _centerView.y / (Math.tan(theta)));
                    y1 = _sizeView.height - 1;
                }
                x2 = (int) (x1 - (len * Math.cos(theta)));
                y2 = (int) (y1 - (len * Math.sin(theta)));
            }
        } else {
            double theta = Math.atan((double) (focus.y - mobCenter.y)
                    / (double) (focus.x - mobCenter.x));
            double split = Math.atan((double) _sizeView.height / _sizeView.width);

            if (theta >= 0) {
                if (theta >= split) {
                    x1 = _centerView.x - (int) ((double) _centerView.y / (Math.tan(theta)));
                    y1 = 0;
                } else {
                    x1 = 0;
                    y1 = _centerView.y - (int) ((double) _centerView.x * (Math.tan(theta)));
                }
                x2 = (int) (x1 + (len * Math.cos(theta)));
                y2 = (int) (y1 + (len * Math.sin(theta)));

            } else {
                theta = -theta;

                if (theta < split) {
                    x1 = 0;
                    y1 = _centerView.y + (int) ((double) _centerView.x * (Math.tan(theta)));

                } else {
                    x1 = _centerView.x - (int) ((double) _centerView.y / (Math.tan(theta)));
                    y1 = _sizeView.height - 1;
                }
                x2 = (int) (x1 + (len * Math.cos(theta)));
                y2 = (int) (y1 - (len * Math.sin(theta)));
            }
        }

        g2.drawLine(x1, y1, x2, y2);
        g2.setStroke(stroke);
    }

    /**
     * Marks the current creature with outward-pointing triangles two thirds of a grid square long,
     * at least 1 pixel; at 30 pixels and scale 1 they are 20 wide and 10 deep. Square grids get
     * one at the middle of each side. Hex grids get a small one above the top centre, plus copies
     * rotated 60, 120, 180, 240 and 300 degrees about the centre.
     */
    private void paintCreatures_CurrentBackdrop(Graphics2D g2, AbstractCreatureInPlay mob, Rectangle bounds,
                                                int pixelsPerCell) {
        g2.setColor(D20LF.C.withAlpha(D20LF.Team.color(mob.getTemplate().getTeam()), 200));

        pixelsPerCell = pixelsPerCell * _app.accessMapView().getGridScale();

        int len = Math.max((2 * pixelsPerCell) / 3, 1);
        int halfLen = len / 2;
        int halfW = bounds.x + (bounds.width / 2);
        int halfH = bounds.y + (bounds.height / 2);
        int x2 = bounds.x + bounds.width;
        int y2 = bounds.y + bounds.height;

        if (_map.getGridStyle() != null && _map.getGridStyle().equals("hex")) {
            int quarterLen = len / 4;
            int[] xpoints = {halfW, halfW + quarterLen, halfW - quarterLen};
            int[] ypoints = {bounds.y - halfLen, bounds.y - quarterLen, bounds.y - quarterLen};

            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));

            Point2D[] source = new Point2D[3];

            source[0] = new Point2D.Double(xpoints[0], ypoints[0]);
            source[1] = new Point2D.Double(xpoints[1], ypoints[1]);
            source[2] = new Point2D.Double(xpoints[2], ypoints[2]);

            Point2D[] arrow = new Point2D[3];

            rotatePointsMatrix(source, 60, new Point2D.Double(halfW, halfH), arrow);

            for (int i = 0; i < 3; i++) {
                xpoints[i] = (int) arrow[i].getX();
                ypoints[i] = (int) arrow[i].getY();
            }
            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));

            rotatePointsMatrix(source, 120, new Point2D.Double(halfW, halfH), arrow);

            for (int i = 0; i < 3; i++) {
                xpoints[i] = (int) arrow[i].getX();
                ypoints[i] = (int) arrow[i].getY();
            }
            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));

            rotatePointsMatrix(source, 300, new Point2D.Double(halfW, halfH), arrow);

            for (int i = 0; i < 3; i++) {
                xpoints[i] = (int) arrow[i].getX();
                ypoints[i] = (int) arrow[i].getY();
            }
            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));

            rotatePointsMatrix(source, 240, new Point2D.Double(halfW, halfH), arrow);

            for (int i = 0; i < 3; i++) {
                xpoints[i] = (int) arrow[i].getX();
                ypoints[i] = (int) arrow[i].getY();
            }
            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));

            rotatePointsMatrix(source, 180, new Point2D.Double(halfW, halfH), arrow);

            for (int i = 0; i < 3; i++) {
                xpoints[i] = (int) arrow[i].getX();
                ypoints[i] = (int) arrow[i].getY();
            }
            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));
        } else {
            int[] xpoints = {halfW, halfW + halfLen, halfW - halfLen};
            int[] ypoints = {bounds.y - halfLen, bounds.y, bounds.y};

            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));

            ypoints[0] = y2 + halfLen;
            ypoints[1] = y2;
            ypoints[2] = y2;
            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));

            xpoints[0] = bounds.x - halfLen;
            xpoints[1] = bounds.x;
            xpoints[2] = bounds.x;
            ypoints[0] = halfH;
            ypoints[1] = halfH - halfLen;
            ypoints[2] = halfH + halfLen;
            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));

            xpoints[0] = x2 + halfLen;
            xpoints[1] = x2;
            xpoints[2] = x2;
            g2.fill(new Polygon(xpoints, ypoints, xpoints.length));
        }
    }

    /**
     * Angles are in degrees, and positive angles turn clockwise on screen, where y grows downward.
     * AffineTransform allocates any null entries in storeTo, which needs at least as many slots as
     * origPoints.
     */
    public void rotatePointsMatrix(Point2D[] origPoints, double angle, Point2D center, Point2D[] storeTo) {
        AffineTransform.getRotateInstance(Math.toRadians(angle), center.getX(), center.getY())
                .transform(origPoints, 0, storeTo, 0, origPoints.length);
    }

    /**
     * Half a cell on each odd map dimension, so the map's middle cell, not a cell corner, sits on
     * the view centre. A map 21 cells wide at 40 pixels gives 20.
     */
    private Point getCellAdjust() {
        Dimension mapSize = _map.getSize();
        int halfCell = _state.getPixelsPerCell() / 2;
        return new Point(mapSize.width % 2 == 1 ? halfCell : 0, mapSize.height % 2 == 1 ? halfCell : 0);
    }

    public final Rectangle getCellBounds(Point cell) {
        return getCellBounds(cell.x, cell.y);
    }

    public final java.awt.geom.Rectangle2D getCellBounds(Point2D cell) {
        return getCellBounds(cell.getX(), cell.getY());
    }

    /**
     * Handles fractional positions. With 40 pixels per cell, focus (10, 10), centre (400, 300) and
     * an even map, (12.5, 9.25) maps to (500, 270). Odd dimensions subtract half a cell, as
     * getCellAdjust does.
     */
    public Point resolvePixelLocationFromMapLocation(Point2D.Float mapLocation) {
        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }
        Point focus = _state.getFocus();
        int pixelsPerCell = _state.getPixelsPerCell();

        int dX = (int) mapLocation.x - focus.x;
        int dY = (int) mapLocation.y - focus.y;
        int offsetX = (int) ((mapLocation.x - (int) mapLocation.x) * pixelsPerCell);
        int offsetY = (int) ((mapLocation.y - (int) mapLocation.y) * pixelsPerCell);

        Point at = new Point(_centerView.x + (dX * pixelsPerCell) + offsetX,
                _centerView.y + (dY * pixelsPerCell) + offsetY);

        Dimension mapSize = _map.getSize();

        if (mapSize.width % 2 == 1)
            at.x -= pixelsPerCell / 2;

        if (mapSize.height % 2 == 1)
            at.y -= pixelsPerCell / 2;

        return at;
    }

    public Point2D.Float resolveMapLocationFromPixelLocation(Point pixelLocation) {
        Point2D.Double at = mapFromViewToWorld(pixelLocation.x, pixelLocation.y, true);
        return new Point2D.Float((float) at.x, (float) at.y);
    }

    /**
     * A length conversion only, with no focus or centre offset.
     */
    public float resolveMapLengthInCellsToPixelLength(float length) {
        int pixelsPerCell = _state.getPixelsPerCell();
        return length
                * (float) pixelsPerCell;
    }

    public final Point2D.Double mapFromViewToWorld(MouseEvent me, boolean allowOutOfBounds) {
        return mapFromViewToWorld(me.getX(), me.getY(), allowOutOfBounds);
    }

    public final Point2D.Double mapFromViewToWorld(java.awt.Point p, boolean allowOutOfBounds) {
        return mapFromViewToWorld(p.x, p.y, allowOutOfBounds);
    }

    /**
     * Inverse of mapFromWorldToView: pixel (500, 270) with the numbers above maps back to (12.5,
     * 9.25). The view size is captured, and the focus defaulted to the map centre, when they are
     * still missing.
     */
    public final Point2D.Double mapFromViewToWorld(double x, double y, boolean allowOutOfBounds) {
        Point cellAdjust = getCellAdjust();
        if (_centerView == null) {
            captureSize();
        }
        Point offset = new Point((int) x - _centerView.x + cellAdjust.x, (int) y - _centerView.y + cellAdjust.y);
        float pixPerCell = _state.getPixelsPerCell();

        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }

        Point focus = _state.getFocus();
        return new Point2D.Double(offset.x / pixPerCell + focus.x, offset.y / pixPerCell + focus.y);
    }

    @Override
    public final Point2D.Double mapFromWorldToPixel(double x, double y) {
        float pixPerCell = _state.getPixelsPerCell();
        return new Point2D.Double((float) (x * pixPerCell), (float) (y * pixPerCell));
    }

    public static Point2D.Double mapFromWorldToPixel(double x, double y, float pixPerCell) {
        return new Point2D.Double((float) (x * pixPerCell), (float) (y * pixPerCell));
    }

    public final Point2D.Double mapFromPixelToWorld(double x, double y) {
        float pixPerCell = _state.getPixelsPerCell();
        return new Point2D.Double((float) (x / pixPerCell), (float) (y / pixPerCell));
    }

    @Override
    public final Point2D.Double mapFromWorldToView(Point2D.Double pointOnMap) {
        Point focus = _state.getFocus();
        double dX = pointOnMap.x - focus.x;
        double dY = pointOnMap.y - focus.y;
        int pixelsPerCell = _state.getPixelsPerCell();
        Point cellAdjust = getCellAdjust();
        return new Point2D.Double(_centerView.x + (dX * pixelsPerCell) - cellAdjust.x,
                _centerView.y + (dY * pixelsPerCell) - cellAdjust.y);
    }

    public final Rectangle getVisibleCells() {
        return _visibleCells;
    }

    public final double getSegmentation() {
        return _segments;
    }

    /**
     * A cell's top-left in view pixels is the centre plus the cell's offset from the focus times
     * the cell size, minus the odd-size adjustment. With 40 pixels, focus (10, 10) and centre
     * (400, 300), on an even map cell (10, 10) is (400, 300, 40, 40), with its corner at the
     * centre. On a 21 by 21 map it is (380, 280, 40, 40), centred.
     */
    public final Rectangle getCellBounds(int cellX, int cellY) {
        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }

        Point focus = _state.getFocus();
        int dX = cellX - focus.x;
        int dY = cellY - focus.y;
        int pixelsPerCell = _state.getPixelsPerCell();

        Point cellAdjust = getCellAdjust();

        return new Rectangle(_centerView.x + (dX * pixelsPerCell) - cellAdjust.x,
                _centerView.y + (dY * pixelsPerCell) - cellAdjust.y, pixelsPerCell, pixelsPerCell);
    }

    public final java.awt.geom.Rectangle2D getCellBounds(double cellX, double cellY) {
        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }

        Point focus = _state.getFocus();
        double dX = cellX - (double) (focus.x);
        double dY = cellY - (double) (focus.y);
        int pixelsPerCell = _state.getPixelsPerCell();

        Point cellAdjust = getCellAdjust();

        return new java.awt.geom.Rectangle2D.Double((double) _centerView.x + (dX * (double) pixelsPerCell) - (double) cellAdjust.x,
                (double) _centerView.y + (dY * (double) pixelsPerCell) - (double) cellAdjust.y, pixelsPerCell, pixelsPerCell);
    }

    /**
     * Centre of a cell in view pixels: the top-left from getCellBounds plus half a cell.
     */
    public final Point getCellLocation(Point cell) {
        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }

        Point focus = _state.getFocus();
        int dX = cell.x - focus.x;
        int dY = cell.y - focus.y;
        int pixelsPerCell = _state.getPixelsPerCell();
        Point cellAdjust = getCellAdjust();
        return new Point(_centerView.x + (dX * pixelsPerCell) - cellAdjust.x + (pixelsPerCell / 2),
                _centerView.y + (dY * pixelsPerCell) - cellAdjust.y + (pixelsPerCell / 2));
    }

    public final Point getCenterView() {
        return _centerView;
    }

    /**
     * A grid vertex is a cell's top-left corner, so vertex (width, height) is the map's
     * bottom-right corner.
     */
    public final Point getVertex(int vX, int vY) {
        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }

        Point focus = _state.getFocus();
        int dX = vX - focus.x;
        int dY = vY - focus.y;
        int pixelsPerCell = _state.getPixelsPerCell();
        Point cellAdjust = getCellAdjust();
        return new Point(_centerView.x + (dX * pixelsPerCell) - cellAdjust.x, _centerView.y + (dY * pixelsPerCell)
                - cellAdjust.y);
    }

    public final Rectangle getFootprintBounds(Rectangle footprint) {
        Rectangle target = new Rectangle();
        applyFootprintBounds(footprint, target);

        return target;
    }

    /**
     * Answers visibility without painting, with the sampling rules of paintCreatures but narrower.
     * The DM branch samples only when fog polygons exist and then stores the result in the
     * creature. The PC branch samples only with fog polygons and a mask of 0 or more. Any
     * exception yields false.
     */
    public boolean isMobVisible(AbstractCreatureInPlay mob) {
        lg.warn("Called isMobVisibile for mob " + mob.getUIN());
        if (mob.getUIN() >= 100000) {
            return false;
        }
        Rectangle mobFootprint = mob.getFootprint();
        Rectangle mobBounds = getFootprintBounds(mobFootprint);

        if (mob.getMapUIN() != null && !mob.getMapUIN().equals(accessMap().getUIN()) || mob.getUIN() >= 100000) {
            return false;// does not appear on this map
        }
        try {
            BufferedImage vm = ShadowRender.getInstance().accessVisibilityMask().peek();
            if (vm == null) {
                return false;
            }
            boolean visible = false;
            boolean owned = mob.isOwnedByOrPublic(_app.accessUsername());
            int mask = 0, g = 0, b = 0;
            Point2D[] checks = new Point2D[5];
            double factor = mobBounds.getWidth() * 0.1;
            checks[0] = new Point2D.Double(mobBounds.x + (mobBounds.width / 2), mobBounds.y + (mobBounds.height / 2));
            checks[1] = new Point2D.Double(mobBounds.x + factor, mobBounds.y + factor);
            checks[2] = new Point2D.Double(mobBounds.x + mobBounds.width - factor,
                    mobBounds.y + mobBounds.height - factor);
            checks[3] = new Point2D.Double(mobBounds.x + factor, mobBounds.y + mobBounds.height - factor);
            checks[4] = new Point2D.Double(mobBounds.x + mobBounds.width - factor, mobBounds.y + factor);


            if (_app instanceof DM) {

                mask = ((CreatureInPlay) mob).getVisibilityMask();
                lg.warn(mob.getName() + " default mask is " + mask);
                if (mask == Integer.MAX_VALUE) {
                    visible = true;
                } else if (mask > 0) {
                    visible = true;
                } else if (mask < 0) {
                    visible = true;
                } else if (mask == 0) {
                    visible = false;
                }

                if (!_map.getFOWPolygons().isEmpty()) {
                    lg.warn(">>> " + mob.getName() + " processing by corners");

                    if (vm != null) {
                        for (int i = 0; i < checks.length; i++) {
                            try {
                                int c = vm.getRGB((int) checks[i].getX(), (int) checks[i].getY());
                                int r = (c & 0x00ff0000) >> 16;
                                g = (c & 0x0000ff00) >> 8;
                                b = c & 0x000000ff;
                                if (r == 0 && g == 0 && b == 0) {
                                    System.out.println(" CREATURE IS INVISIBLE...");
                                    visible = false;
                                } else {
                                    System.out.println(" CREATURE IS VISIBLE NOW");
                                    visible = true;
                                    break;
                                }
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                visible = false;
                            }
                        }
                        mob.setVisible(visible);
                        lg.warn(mob.getName() + " has visibility " + visible);

                        return visible;
                    }
                    return false;
                }

                return visible;
            } else {
                // PC Block

                mask = ((PublicCreatureInPlay) mob).getVisibilityMask();
                if (!_map.getFOWPolygons().isEmpty() && mask >= 0) {
                    lg.warn(mob.getName() + " processing by corners");

                    if (vm == null) {
                        return false;
                    }

                    for (int i = 0; i < checks.length; i++) {
                        try {
                            int c = vm.getRGB((int) checks[i].getX(), (int) checks[i].getY());
                            int r = (c & 0x00ff0000) >> 16;
                            g = (c & 0x0000ff00) >> 8;
                            b = c & 0x000000ff;
                            if (r == 0 && g == 0 && b == 0) {
                                visible = false;
                            } else {
                                visible = true;
                                break;
                            }
                        } catch (java.lang.NullPointerException npe) {
                            visible = false;
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            visible = false;
                        }
                    }
                    lg.warn(mob.getName() + " has visibility " + visible + " owned " + owned);

                    // An unowned creature found hidden gets its mask set to 0.
                    if (!owned) {
                        if (!visible) {
                            mask = 0;
                            ((PublicCreatureInPlay) mob).setVisibilityMask(mask);
                        } else if (visible && owned) {
                            mask = Integer.MAX_VALUE;
                            ((PublicCreatureInPlay) mob).setVisibilityMask(mask);
                        }
                    }
                } else {
                    lg.warn(mob.getName() + " has mask " + mask);

                    if (mask != 0) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                }

                // In the PC branch, owned creatures count as visible wherever they stand.
                if (owned || visible) {
                    return true;
                }

                return false;
            }
        } catch (java.lang.Exception e2) {
            return false;
        }
    }

    /**
     * A footprint in cells becomes pixel bounds. Footprint (11, 10, 2, 2) with 40 pixels, focus
     * (10, 10), centre (400, 300) and an even map gives (440, 300, 80, 80).
     */
    public final void applyFootprintBounds(Rectangle footprint, Rectangle target) {
        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }

        Point focus = _state.getFocus();
        int dX = footprint.x - focus.x;
        int dY = footprint.y - focus.y;
        int pixelsPerCell = _state.getPixelsPerCell();
        Point cellAdjust = getCellAdjust();
        target.setRect(_centerView.x + (dX * pixelsPerCell) - cellAdjust.x, _centerView.y + (dY * pixelsPerCell)
                - cellAdjust.y, pixelsPerCell * footprint.width, pixelsPerCell * footprint.height);
    }

    public final Point getVertexCoord(Point pixelLocation) {
        return getVertexCoord(pixelLocation, false);
    }

    /**
     * Finds the nearest grid vertex by adding half a cell before dividing, so a pixel rounds to
     * the closest corner. The bounds test includes width and height because vertices run one past
     * the last cell. Returns null before a size is captured, or off the map unless allowed.
     */
    public final Point getVertexCoord(Point pixelLocation, boolean allowOutOfBounds) {
        if (null == _centerView) {
            return null;
        }

        int halfCell = _state.getPixelsPerCell() / 2;
        Point cellAdjust = getCellAdjust();
        Point cell = new Point(pixelLocation.x - _centerView.x + halfCell, pixelLocation.y - _centerView.y + halfCell);
        int pixelsPerCell = _state.getPixelsPerCell();

        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }

        Point focus = _state.getFocus();

        if (cellAdjust.x != 0) {
            if (cell.x > cellAdjust.x) {
                cell.x += cellAdjust.x;
            } else if (cell.x <= cellAdjust.x) {
                cell.x -= cellAdjust.x;
            }
        } else if (cell.x < 0)
            // shift negatives so the integer division rounds toward the lower cell
            cell.x -= pixelsPerCell;

        if (cellAdjust.y != 0) {
            if (cell.y > cellAdjust.y) {
                cell.y += cellAdjust.y;
            } else if (cell.y <= cellAdjust.y) {
                cell.y -= cellAdjust.y;
            }
        } else if (cell.y < 0)
            // shift negatives so the integer division rounds toward the lower cell
            cell.y -= pixelsPerCell;

        int x = ((cell.x) / pixelsPerCell) + focus.x;
        int y = ((cell.y) / pixelsPerCell) + focus.y;
        Dimension sizeMap = _map.getSize();

        if (allowOutOfBounds)
            return new Point(x, y);

        if (x >= 0 && x <= sizeMap.width && y >= 0 && y <= sizeMap.height)
            return new Point(x, y);
        else
            return null;
    }

    public final Point getCellCoord(Point pixelLocation) {
        return getCellCoord(pixelLocation, true);
    }

    /**
     * Needs a focus already set and the view size captured, since neither is defaulted here. On
     * odd maps the offset is pushed away from zero by the adjustment so that truncating division
     * acts like floor. At 21 cells, 40 pixels and centre 400, the focus cell spans 380 to 420.
     * Pixel 370 gives -30, shifted to -50, so cell focus - 1; pixel 430 gives 30, shifted to 50,
     * so cell focus + 1.
     */
    public final Point getCellCoord(Point pixelLocation, boolean allowOffMap) {
        if (_map == null) {
            return null;
        }

        Point cellAdjust = getCellAdjust();
        Point cell = new Point(pixelLocation.x - _centerView.x, pixelLocation.y - _centerView.y);
        int pixelsPerCell = _state.getPixelsPerCell();
        Point focus = _state.getFocus();

        if (cellAdjust.x != 0) {
            if (cell.x > cellAdjust.x) {
                cell.x += cellAdjust.x;
            } else if (cell.x <= cellAdjust.x) {
                cell.x -= cellAdjust.x;
            }
        } else if (cell.x < 0)
            // shift negatives so the integer division rounds toward the lower cell
            cell.x -= pixelsPerCell;

        if (cellAdjust.y != 0) {
            if (cell.y > cellAdjust.y) {
                cell.y += cellAdjust.y;
            } else if (cell.y <= cellAdjust.y) {
                cell.y -= cellAdjust.y;
            }
        } else if (cell.y < 0)
            // shift negatives so the integer division rounds toward the lower cell
            cell.y -= pixelsPerCell;

        int x = ((cell.x) / pixelsPerCell) + focus.x;
        int y = ((cell.y) / pixelsPerCell) + focus.y;

        if (!allowOffMap && !isCellOnMap(x, y))
            return null;

        return new Point(x, y);
    }

    /**
     * Upper bounds are exclusive; cells run from 0 to width - 1.
     */
    public final boolean isCellOnMap(int x, int y) {
        Dimension sizeMap = _map.getSize();
        return x >= 0 && x < sizeMap.width && y >= 0 && y < sizeMap.height;
    }

    public final boolean isCellOnMap(double x, double y) {
        return true;
    }

    /**
     * The same conversion as getCellCoord, but it returns null for missing inputs and never tests
     * the map bounds.
     */
    public Point getCellCoordIncludingOutOfBounds(Point pixelLocation) {
        if (null == _map || null == pixelLocation || null == _centerView)
            return null;

        Point cellAdjust = getCellAdjust();
        Point cell = new Point(pixelLocation.x - _centerView.x, pixelLocation.y - _centerView.y);
        int pixelsPerCell = _state.getPixelsPerCell();

        if (_state.getFocus() == null) {
            Dimension sizeMap = accessMap().getSize();
            _state.setFocus(new Point(sizeMap.width / 2, sizeMap.height / 2));
        }

        Point focus = _state.getFocus();

        if (cellAdjust.x != 0) {
            if (cell.x > cellAdjust.x) {
                cell.x += cellAdjust.x;
            } else if (cell.x <= cellAdjust.x) {
                cell.x -= cellAdjust.x;
            }
        } else if (cell.x < 0)
            // shift negatives so the integer division rounds toward the lower cell
            cell.x -= pixelsPerCell;

        if (cellAdjust.y != 0) {
            if (cell.y > cellAdjust.y) {
                cell.y += cellAdjust.y;
            } else if (cell.y <= cellAdjust.y) {
                cell.y -= cellAdjust.y;
            }
        } else if (cell.y < 0)
            // shift negatives so the integer division rounds toward the lower cell
            cell.y -= pixelsPerCell;

        int x = ((cell.x) / pixelsPerCell) + focus.x;
        int y = ((cell.y) / pixelsPerCell) + focus.y;

        return new Point(x, y);
    }

    @Override
    public void update(Observable o, Object arg) {
        repaint();
    }

    /**
     * Marks each cell whose pixel bounds touch the view and derives _visibleCells. x and y are the
     * first visible cell, width counts the visible cells in the first row that has any, and height
     * counts the rows that have any. A view showing columns 5 to 24 and rows 3 to 17 gives (5, 3,
     * 20, 15). _cellsVisibility must already match the map size.
     */
    public final void rebuildCellsVisible() {
        if (_sizeView == null || _map == null)
            return;
        boolean markedFirstX = false;
        boolean markedFirstY = false;
        boolean intersects;
        boolean newRow;
        boolean deadColumn;
        deadColumn = false;
        _visibleCells.width = 0;
        _visibleCells.height = 0;

        Dimension sizeMap = _map.getSize();
        int h = sizeMap.height;
        int w = sizeMap.width;

        for (int y = 0; y < h; y++) {
            newRow = true;
            for (int x = 0; x < w; x++) {

                intersects = getCellBounds(x, y).intersects(0, 0, _sizeView.width, _sizeView.height);
                if (intersects) {
                    if (!markedFirstX) {
                        _visibleCells.x = x;
                        markedFirstX = true;
                    }
                    if (!deadColumn) {
                        _visibleCells.width++;
                    }
                    if (!markedFirstY) {
                        _visibleCells.y = y;
                        markedFirstY = true;
                    }
                    if (newRow) {
                        _visibleCells.height++;
                        newRow = false;
                    }

                    _cellsVisibility[y][x] = true;
                } else {
                    _cellsVisibility[y][x] = false;
                }
            }
            if (_visibleCells.height > 0) {
                if (!deadColumn) {
                    deadColumn = true;
                }
            }
        }
    }

    /**
     * Selects creatures whose footprint intersects the cell rectangle, limited for PC apps to the
     * user's own or public ones, then applies the action and updates the floating buttons.
     */
    public void select(java.awt.Rectangle cellsEffected, int action) {
        MobSelectionModel selected = _app.accessSelectedCreatures();

        ArrayList<AbstractCreatureInPlay> creaturesEffected = new ArrayList<>();

        for (Object o : _map.getCreatures()) {

            if (o instanceof AbstractCreatureInPlay == false) {
                continue;
            }

            AbstractCreatureInPlay creature = (AbstractCreatureInPlay) o;
            // The rectangle and the footprint are both in cells.
            if (cellsEffected.intersects(creature.getFootprint())) {
                if (_app instanceof PC) {
                    if (creature.isOwnedByOrPublic(_app.accessUsername())) {
                        creaturesEffected.add(creature);
                    }
                } else {
                    creaturesEffected.add(creature);
                }
            }
        }

        selected.select(creaturesEffected, action);
        showMenuButton(selected.size(), creaturesEffected);
    }

    /**
     * Shows floating buttons only when the preference is on, exactly one creature is selected, and
     * that creature is actionable by the user; otherwise the float is cleared. The HUD's contents
     * are replaced each time.
     */
    private void showMenuButton(int numSelected, List<AbstractCreatureInPlay> creaturesEffected) {

        if (!accessApp().accessPreferences().accessBoolean("showCreatureMenuButton")) {
            _headsUpDisplay.clearFloat();
            return;
        }

        if (_headsUpDisplay == null) {
            _headsUpDisplay = _app.accessTabletop().getHUD();
        }

        if (numSelected != 1) {
            _headsUpDisplay.clearFloat();
            return;
        }



        // The creature is taken from the affected list, so for a rectangle selection it is the
        // first creature hit.
        final AbstractCreatureInPlay creature = creaturesEffected.get(0);
        if (creature.isActionable(_app.accessUsername()) == false) {
            _headsUpDisplay.clearFloat();
            return;
        }

        // Opens the creature popup at the button's location while the creature is still on this
        // map, and clears the float either way.
        class MenuAction extends AbstractAction {
            MenuAction() {
                super("+");
                putValue(AbstractAction.SHORT_DESCRIPTION, "Show the menu for this Creature");
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (creature.isOnMap(accessMap())) {
                    JComponent source = (JComponent) ae.getSource();
                    Point at = source.getLocation();
                    MapInstrument_Default.launchPopup(GenericMapView.this, creature, at);
                }

                clearFloat();
            }

        }

        JButton button = LAF.Button.common(new MenuAction());
        Dimension size = button.getPreferredSize();
        button.setSize(size);

        moveButton = LAF.Button.png("move", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Move mode lets creature painting show the reticle; dirtying the buffers makes
                // the next frame draw it.
                _useMove = true;

                makeBufferDirty();
            }
        });


        moveButton.setSize(size);

        actionButton = LAF.Button.png("action", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                new Menu_Creature_Common.CreatureTrigger_Attack(_app);
                Menu_Creature_Common.CreatureTrigger_Attack.attack(_app, creature);

            }
        });

        actionButton.setSize(size);

        Rectangle bounds = getFootprintBounds(creature.getFootprint());

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new AbsoluteLayout());
        panel.setSize(_headsUpDisplay.getSize());

        Dimension viewWidth = this.getSize();

        // Without the reticle only the menu button appears, to the right of the token, vertically
        // centred and pulled in to fit. Bounds (700, 100, 80, 80), a 30 by 30 button and a
        // 760-wide view put it at (730, 125).
        if (_drawReticle == false) {

            Point middleRight = bounds.getLocation();
            middleRight.x = middleRight.x + bounds.width;
            if (middleRight.x >= viewWidth.width) {
                middleRight.x = this.getSize().width - size.width;
            }

            middleRight.y = middleRight.y + ((bounds.height - size.height) / 2);

            panel.add(button);
            button.setLocation(middleRight);

        } else {
            // action button upper right, move button upper left, menu button below

            Point upperRight = bounds.getLocation();
            // With the reticle, the action button sits at the token's top-right corner, the move
            // button one and a half button widths left of the token, and the menu button centred
            // below. Tokens shorter than a button lift the side buttons above them.
            upperRight.x = upperRight.x + bounds.width;

            Point upperLeft = bounds.getLocation();
            upperLeft.x = (int) (upperLeft.x - (size.width * 1.5));

            Point upperMiddle = bounds.getLocation();
            upperMiddle.x = upperMiddle.x + ((bounds.width / 2) - (size.width / 2));
            upperMiddle.y = upperMiddle.y + bounds.height + (size.height / 3);

            if (bounds.height < size.height) {
                upperRight.y = bounds.y + (bounds.height / 3) - (size.height);
                upperLeft.y = bounds.y + (bounds.height / 3) - (size.height);
            }

            panel.add(actionButton);
            actionButton.setLocation(upperRight);

            panel.add(moveButton);
            moveButton.setLocation(upperLeft);

            panel.add(button);

            button.setLocation(upperMiddle);
        }

        _headsUpDisplay.removeAll();
        _headsUpDisplay.add(panel, BorderLayout.CENTER);
        _headsUpDisplay.validate();
        _headsUpDisplay.repaint();
    }

    public boolean isUseMove() {
        return _useMove;
    }

    public boolean isUseAction() {
        return _useAction;
    }

    /**
     * Picks the creature in the cell under the pixel and brings it to the front of the map.
     * Nothing happens when the cell is empty.
     */
    public void select(java.awt.Point pixelLocation, int action) {
        MobSelectionModel selected = _app.accessSelectedCreatures();
        AbstractCreatureInPlay creature = (AbstractCreatureInPlay) _map.getCreature(getCellCoord(pixelLocation));

        if (creature != null) {
            selected.select(creature, action);
            _map.creatureToFront(creature);
            showMenuButton(selected.size(), Collections.singletonList(creature));
        }
    }


    /**
     * UINs of 1000000 or more are left in place. With enforceMapBounds the point is clamped in
     * place, so the caller's Point changes too. A 2 by 2 footprint at (29, -1) on a 30 by 20 map
     * ends at (28, 0). The right and bottom clamps run first, so a footprint wider than the map
     * ends at 0.
     */
    public void assignMobLocation(GenericMapObject mob, java.awt.Point location) {
        if (mob.getUIN() >= 1000000 || _map == null) {
            return;
        }

        Rectangle footprint = mob.getFootprint();
        Dimension mapSize = _map.getSize();

        if(_app.accessPreferences().accessBoolean("enforceMapBounds")) {


            if (location.x + footprint.width > mapSize.width)
                location.x = mapSize.width - footprint.width;

            if (location.y + footprint.height > mapSize.height)
                location.y = mapSize.height - footprint.height;

            if (location.x < 0)
                location.x = 0;

            if (location.y < 0)
                location.y = 0;
        }
        mob.setLocation(location);
    }

    public final DecisionQueueVC accessDecisionQueue() {
        return _app.accessMenu().accessDecisionGump().accessDecisionQueue();
    }

    /**
     * Swaps in the map's own instance with the same UIN (the last match wins) and moves the
     * footprint to its location. It then returns the footprint cell nearest the target; ties keep
     * the first cell found, with columns outer and rows inner. A 2 by 2 creature at (5, 5) and
     * target (8, 5) gives (6, 5). An empty footprint yields null.
     */
    public java.awt.Point getCreatureCoordClosestToLocation(AbstractCreatureInPlay creature, java.awt.Point location) {
        double shortestDistance = Double.MAX_VALUE;

        for (AbstractCreatureInPlay mob : _map.getCreatures()) {
            if (mob.getUIN() == creature.getUIN())
                creature = mob;
        }
        java.awt.Point closest = null;
        Rectangle footprint = creature.getFootprint();
        int dx = (int) (creature.getLocation().getX() - footprint.getX());
        int dy = (int) (creature.getLocation().getY() - footprint.getY());
        footprint.translate(dx, dy);

        for (int x = 0; x < footprint.width; x++) {
            for (int y = 0; y < footprint.height; y++) {
                java.awt.Point innard = new java.awt.Point(footprint.x + x, footprint.y + y);
                double distance = innard.distance(location);
                if (distance < shortestDistance) {
                    closest = innard;
                    shortestDistance = distance;
                }
            }
        }
        return closest;
    }

    public final java.awt.Point resolveLocation_Cell(MouseEvent me, boolean allowOutOfBounds) {
        if (!allowOutOfBounds)
            return getCellCoord(me.getPoint());
        else
            return getCellCoordIncludingOutOfBounds(me.getPoint());
    }

    /**
     * Refocuses once per matching marker, so the last match in the list decides where the map ends
     * up.
     */
    public void demandMapMarker(MapMarker demandedMarker) {
        MapMarker.MarkerKey key = demandedMarker.buildKey();

        for (MapMarker marker : _map.accessMarkers()) {
            if (key.matches(marker)) {
                _consoleView.refocusMap(new Point((int) marker.getX(), (int) marker.getY()));
            }
        }
    }

    /**
     * Centres on the middle of the polygon's bounds offset by its position, truncated to a cell.
     */
    public void demandFoWPolygon(com.calsatro.d20.common.geometry.Polygon poly) {
        Rectangle2D bounds = poly.calcBounds();
        Point2D.Double position = poly.getPosition();


        int x = (int) (bounds.getX() + bounds.getWidth() / 2 + position.x);
        int y = (int) (bounds.getY() + bounds.getHeight() / 2 + position.y);

        _consoleView.refocusMap(new Point(x, y));
    }

    /**
     * Changes the composite of the passed context; the caller restores it.
     */
    public static void goTranslucent(Graphics2D g2, float alpha) {
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }

    /**
     * Builds a closed path from the first segment's start and every segment's end, each shifted by
     * the translation. A polygon with no segments throws from the iterator.
     */
    public static Shape normalize(com.calsatro.d20.common.geometry.Polygon polygon) {
        GeneralPath shape = new GeneralPath();

        Point2D.Double at = polygon.getTranslation();
        LinkedList<Segment> segments = polygon.getSegments();
        Iterator<Segment> i = segments.iterator();
        Segment segment = i.next();
        Point2D.Double point = segment.getSegStart().getPoint();
        shape.moveTo(point.x + at.x, point.y + at.y);
        point = segment.getSegEnd().getPoint();
        shape.lineTo(point.x + at.x, point.y + at.y);

        while (i.hasNext()) {
            segment = i.next();
            point = segment.getSegEnd().getPoint();
            shape.lineTo(point.x + at.x, point.y + at.y);
        }
        shape.closePath();
        return shape;
    }

    /**
     * Fills and outlines the area outside the given polygons, as built by ShadowRender in pixel
     * space, keeps it in _mapOverlapShape, and restores the colour.
     */
    protected final void paintCeilingOverlap(Graphics2D g2, Dimension mapSize,
                                             List<com.calsatro.d20.common.geometry.Polygon> polys, Color fill){


        Color c = g2.getColor();

        g2.setColor(fill);

        _mapOverlapShape = ShadowRender.getInstance().buildNegativeAreaInPixelSpace(mapSize, polys, this);

        if (_mapOverlapShape != null) {

            g2.fill(_mapOverlapShape);
            g2.draw(_mapOverlapShape);
        }
        g2.setColor(c);
    }

    /**
     * Keeps only polygons whose isVisible is false, in input order.
     */
    public static List<com.calsatro.d20.common.geometry.Polygon> peekRelevantToFoW(
            List<com.calsatro.d20.common.geometry.Polygon> polygons) {

        List<com.calsatro.d20.common.geometry.Polygon> relevant = new LinkedList<>();

        for (com.calsatro.d20.common.geometry.Polygon poly : polygons) {
            if (!poly.isVisible()) {
                relevant.add(poly);
            }
        }

        return relevant;
    }



    /**
     * For each polygon, the knots become JTS coordinates and are simplified with Douglas-Peucker
     * at a tolerance of 0.10 map units, with validity enforced. The result is rebuilt as a locked
     * polygon in group "Simplified" with the original name, type, shadow flag and position. Knots
     * are stored relative to the first original knot, after a leading (0, 0) knot. If JTS rejects
     * the input, the original knots are used. Duplicate coordinates are only reported.
     */
    public static ArrayList<com.calsatro.d20.common.geometry.Polygon> buildSimplifiedPolygons(DMMapModel map,
            List<com.calsatro.d20.common.geometry.Polygon> polys) {
        ArrayList<com.calsatro.d20.common.geometry.Polygon> polygons = new ArrayList<>();

        for (com.calsatro.d20.common.geometry.Polygon ply : polys) {

            Iterator<Knot> i = ply.getKnots().iterator();
            LinkedList<Coordinate> coords = new LinkedList<Coordinate>();
            boolean isClosed = false;
            double x, y;
            Knot knot = i.next();
            x = knot.X();
            y = knot.Y();
            coords.add(new Coordinate( x, y ));
            Coordinate coord;
            while (i.hasNext()) {
                knot = i.next();
                coord = new Coordinate(knot.X(), knot.Y());
                if (coords.contains(coord)) {
                    System.out.println("found duplicate coord at idx " + coords.indexOf(coord));
                }
                coords.add(coord);
            }
            GeometryFactory factory = new GeometryFactory();

            Geometry output = null;

            double factor = 0.10;

            try {
                if (isClosed) {
                    org.locationtech.jts.geom.Polygon poly = factory
                            .createPolygon(coords.toArray(new Coordinate[coords.size()]));

                    ArrayList<BasicSegmentString> segmentStrings = new ArrayList<BasicSegmentString>();
                    segmentStrings.add(new BasicSegmentString(coords.toArray(new Coordinate[coords.size()]), poly));

                    FastNodingValidator validator = new FastNodingValidator(segmentStrings);

                    if (validator.isValid()) {
                        System.out.println("validator says line is valid");
                    } else {
                        System.out.println("validator says line is NOT VALID");
                    }

                    DouglasPeuckerSimplifier simplifier = new DouglasPeuckerSimplifier(poly);
                    simplifier.setEnsureValid(true);
                    simplifier.setDistanceTolerance(factor);
                    output = simplifier.getResultGeometry();
                } else {
                    LineString poly = factory
                            .createLineString(coords.toArray(new Coordinate[coords.size()]));
                    ArrayList<BasicSegmentString> segmentStrings = new ArrayList<BasicSegmentString>();
                    segmentStrings.add(new BasicSegmentString(coords.toArray(new Coordinate[coords.size()]), poly));

                    // The noding validator result is only printed; simplification runs either way.
                    FastNodingValidator validator = new FastNodingValidator(segmentStrings);

                    if (validator.isValid()) {
                        System.out.println("validator says line is valid");
                    } else {
                        System.out.println("validator says line is NOT VALID");
                    }

                    DouglasPeuckerSimplifier simplifier = new DouglasPeuckerSimplifier(poly);
                    simplifier.setEnsureValid(true);
                    simplifier.setDistanceTolerance(factor);
                    output = simplifier.getResultGeometry();
                }
            } catch (IllegalArgumentException iae) {
                System.out.println("failed to build JTS Object. falling back on native.");
            }

            com.calsatro.d20.common.geometry.Polygon p = com.calsatro.d20.common.geometry.Polygon.instance();
            p.setName(ply.getName());
            p.setType(ply.getType());
            p.setShadow(ply.isShadow());
            p.translateTo(ply.getPosition().x, ply.getPosition().y);
            p.addKnot(0.0, 0.0, map);
            if (output != null && !output.isEmpty()) {
                System.out.println("creating JTS Object.");
                for (int c = 0; c < output.getCoordinates().length; c++) {
                    Knot k = new Knot(output.getCoordinates()[c].x - x,
                            output.getCoordinates()[c].y - y);
                    p.addKnot(k, map);
                }
            } else {
                System.out.println("creating Native Object.");
                i = ply.getKnots().iterator();
                knot = i.next();
                p.addKnot(knot.X() - x, knot.Y() - y, map);
                while (i.hasNext()) {
                    knot = i.next();
                    p.addKnot(knot.X() - x, knot.Y() - y, map);
                }
            }

            p.close();

            p.calcBounds();
            p.calcNormals();

            p.setTranslationLock(true);
            p.setGroup("Simplified");
            polygons.add(p);
        }

        return polygons;
    }

    /**
     * Subtracts the polygons from the map rectangle and turns the remaining area into one WALL
     * polygon with shadow, locked, in group "Imported". Every subpath's points go into the single
     * list under index 0, which starts with (0, 0), and close segments add no point. The first
     * path point becomes the translation, and knots are stored relative to it.
     */
    public static ArrayList<com.calsatro.d20.common.geometry.Polygon> buildPolygonsFromNegativeSpace(Dimension mapSize,
            DMMapModel map, List<com.calsatro.d20.common.geometry.Polygon> polys) {
        ArrayList<com.calsatro.d20.common.geometry.Polygon> p = new ArrayList<>();

        Area negativeSpace = buildNegativeAreaInMapSpace(mapSize, polys);
        LinkedHashMap<Integer, LinkedList<Coordinate>> coordsMap = new LinkedHashMap<>();
        double x, y;
        boolean trip;
        x = y = 0;
        trip = true;
        int index = 0;
        PathIterator pi = negativeSpace.getPathIterator(null);
        float[] floats = new float[6];
        coordsMap.put(index, new LinkedList<Coordinate>());
        coordsMap.get(index).add(new Coordinate(0,0));
        while (!pi.isDone()) {
            Coordinate cord;
            int type = pi.currentSegment(floats);
            double nx, ny;
            nx = floats[0];
            ny = floats[1];
            if (trip) {
                x = nx;
                y = ny;
                trip = false;
            }

            if (type != PathIterator.SEG_CLOSE ) {
                cord = new Coordinate(nx, ny);
                coordsMap.get(index).add(cord);
            }
            pi.next();
        }

        GeometryFactory factory = new GeometryFactory();

        for (LinkedList<Coordinate> coords : coordsMap.values()) {

            LineString poly = factory
                    .createLineString(coords.toArray(new Coordinate[coords.size()]));
            ArrayList<BasicSegmentString> segmentStrings = new ArrayList<BasicSegmentString>();
            segmentStrings.add(new BasicSegmentString(coords.toArray(new Coordinate[coords.size()]), poly));

            FastNodingValidator validator = new FastNodingValidator(segmentStrings);

            Geometry output = null;

            if (validator.isValid()) {
                System.out.println("validator says line is valid");
            } else {
                System.out.println("validator says line is NOT VALID");
            }
            output = poly;
            com.calsatro.d20.common.geometry.Polygon np = com.calsatro.d20.common.geometry.Polygon.instance();

            np.setName("fill");
            np.setType(com.calsatro.d20.common.geometry.Polygon.Types.WALL);
            np.setShadow(true);

            np.translateTo(x, y);
            np.addKnot(0.0, 0.0, map);

            System.out.println("creating JTS Object.");
            for (int c = 0; c < output.getCoordinates().length; c++) {
                Knot k = new Knot(output.getCoordinates()[c].x - x,
                        output.getCoordinates()[c].y - y);
                np.addKnot(k, map);
            }
            np.close();
            np.calcBounds();
            np.calcNormals();
            np.setTranslationLock(true);
            np.setGroup("Imported");
            p.add(np);
        }

        return p;
    }

    /**
     * The map rectangle runs from (0, 0) to the map size in cells. A 30 by 20 map with one 10 by
     * 10 polygon inside leaves 500 square cells.
     */
    public static Area buildNegativeAreaInMapSpace(Dimension mapSize,
            List<com.calsatro.d20.common.geometry.Polygon> polys) {
        Point2D.Double mapLR = new Point2D.Double(mapSize.getWidth(), mapSize.getHeight());
        Point2D.Double mapUL = new Point2D.Double(0, 0);

        Rectangle2D.Double mapRect = new Rectangle2D.Double(mapUL.x, mapUL.y, mapLR.x, mapLR.y);

        Area mapOverlapShape = new Area(mapRect);


        for (com.calsatro.d20.common.geometry.Polygon polygon : polys) {
            mapOverlapShape.subtract(new Area(normalize(polygon)));
        }

        return mapOverlapShape;
    }

    /**
     * Fills every cell flagged in the map's easy fog grid, indexed [y][x], with the given colour.
     */
    protected void paintEasyFOW(Graphics2D g2, Color fill) {
        GenericMapModel map = accessMap();
        if (null != map) {
            boolean[][] easyFOW = map.peekEasyFOW();
            if (null != easyFOW) {
                g2.setColor(fill);
                Dimension size = map.getSize();
                for (int y = 0; y < size.height; y++) {
                    for (int x = 0; x < size.width; x++) {
                        try {

                            if (easyFOW[y][x]) {
                                g2.fill(getCellBounds(x, y));
                            }
                        } catch (IndexOutOfBoundsException iob) {
                            // easyFOW may be smaller than the map after a resize
                        }
                    }
                }
            }
        }
    }

    /**
     * An offset shifts the focus by that many cells; (5, 0) moves (10, 10) to (15, 10). The
     * visibility grid is then reallocated to the map's size and refilled.
     */
    public void recognizeResize(Point offset) {
        if (null != offset) {
            Point focus = _state.getFocus();
            focus.translate(offset.x, offset.y);
            _state.setFocus(focus);
        }

        Dimension sizeMap = _map.getSize();
        _cellsVisibility = new boolean[sizeMap.height][sizeMap.width];
        _sizeCellsVisibility.width = sizeMap.width;
        _sizeCellsVisibility.height = sizeMap.height;
        rebuildCellsVisible();
    }

    /**
     * A concurrent change to the map's geometry skips this computation with a warning; force is
     * passed on to the caster.
     */
    public final void computeShadows(boolean force) {
        try {
            _shadows.compute(accessMap(), force);
        } catch (ConcurrentModificationException cme) {
            lg.warn("computeShadows did not run.");
        }
    }

    /**
     * Recomputes only what changed since the last compute.
     */
    public final void computeShadows() {
        computeShadows(false);
    }

    public final ShadowCaster peekShadows() {
        return _shadows;
    }

    /**
     * Repaints the whole view; the floor buffer itself is rebuilt only when dirty or while browser
     * video shows.
     */
    public void repaintFloor() {
        repaint();
    }
}
