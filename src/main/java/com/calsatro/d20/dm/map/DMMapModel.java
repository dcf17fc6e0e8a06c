/*
 * Holds the state of one map on the DM side. This includes a grid of floor tile IDs and a second
 * grid of the same shape, background image URLs with their offsets, and lists of walls, creatures,
 * items and templates. It also holds markers, fog-of-war polygons, lights and an optional per-cell
 * fog grid. Creatures and items go through add and remove methods that stamp them with this map
 * and attach or detach their tethers, while most other lists are returned live. The floor and fog
 * grids round-trip through gzipped, base64 strings, and an Area derived from the fog polygons is
 * cached until resetNegativeSpace clears it. After loading, sanityCheck and handleLegacyFogOfWar
 * reconcile creatures with the game and convert the old integer fog mask.
 */
package com.calsatro.d20.dm.map;

import com.ralvavia.temp_extraction.plugin.feature.service.FeatureMapTemplateCalculator;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.decision.DecisionVC_AbstractPortable;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.MobFilter;
import com.calsatro.d20.common.map.Tethered;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.instrument.fow.FogOfWarRegion;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.CategoryImportEntities;
import com.calsatro.res.server.ResWiring;
import com.calsatro.util.CryptUtil;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Serves as a Knot.Provider by handing out sequential IDs from _knotCount, and reports its
 * encryption state through the _encrypted flag.
 */
public final class DMMapModel implements Knot.Provider, GenericMapModel, Serializable, CryptUtil.Encryptable {
	private static final long serialVersionUID = -5320077876626894081L;

  private static final Logger lg = Logger.getLogger(DMMapModel.class);

  private String _name, _moduleName;
  /**
   * Tile IDs indexed [y][x], so the number of rows is the height; getSize reads the map's
   * dimensions from this array.
   */
  private short[][] _floor;
  /**
   * Kept the same shape as _floor: the constructor, reset and resize all treat the two grids
   * together.
   */
  private short[][] _floor0;

  private Point _floorURLOffset;
  private Point _shiftURLOffset;
  private Point _warpURLOffset;
  private Dimension _floorURLSize;
  private String _floorURL;
  private String _weatherURL;

  private String _overlayURL;

  /**
   * Old integer fog mask, read only by handleLegacyFogOfWar, which sets it to null afterwards.
   */
  @Deprecated
  private int[][] _floorMask;
  /**
   * Null means easy fog is off; a true cell is fogged, and the grid is indexed [y][x] like the
   * floor.
   */
  private boolean[][] _easyFOW;

  private ArrayList<GenericMapWall> _listWalls;
  private ArrayList<AbstractCreatureInPlay> _listCreatures;
  private ArrayList<ItemInPlay> _listItems;

  private AutoScalingImageBundle _bundleASI;
  private ArrayList<MapTemplate> _listTemplates;

  private ArrayList<MapMarker> _listMarkers;

  /**
   * Source for the cached negative-space Area and for the shapes built by buildShapes and
   * buildRegions.
   */
  private LinkedList<Polygon> _FOWPolygons;
  public LinkedList<Polygon> _polygons;
  private LinkedList<Light> _lights;
  
  private boolean _useGradients = false;
  private boolean _hideNegativeSpace = false;
  /**
   * Holds the last value read from preferences by isShowStatusMarkers.
   */
  private String _showStatusMarkers = "All Tokens";
  
  private GenericMapViewState _viewState;
  /**
   * Compared against a stored reference's ID in equalsReference; null means no reference is set.
   */
  private Short _referenceID;

    /**
     * Counter shared by every instance; assignUIN takes its current value and advances it.
     */
    private static long _nextUIN = 1;
  private Long _UIN;

  private String _gridStyle;
  private Color
          _gridColor,
          _canvasColor,
          _maskColor;

  private String _version;
    private boolean _encrypted;

	/**
	 * Next knot ID to hand out; generateKnotId returns it and then increments it.
	 */
	private volatile int _knotCount = 0;
        private boolean _shadows;
	
	/**
	 * Lazily built from the fog polygons in peekNegativeSpace; reads and writes happen while
	 * holding the lock on this map.
	 */
	private transient Area _negativeSpace = null;
  private int _gridScale;
  private boolean _useExplorationMode;
  private boolean _useGlobalGrid;

  /**
   * Runs the no-arg constructor first, which allocates the lists, assigns a UIN and sets the
   * version, then sizes both grids. It overrides the canvas color with white and the mask color
   * with black.
   */
  public DMMapModel(String name, String moduleName, Dimension size) {
    this();
    _name = name;
    _moduleName = moduleName;
    _floor = new short[size.height][size.width];
    _floor0 = new short[size.height][size.width];
    _floorMask = null;
    _easyFOW = null;
    _floorURL = null;
    _overlayURL = null;
    _weatherURL = null;
    _floorURLOffset = new Point(0, 0);
    _shiftURLOffset = new Point(0, 0);
    _warpURLOffset = new Point(0, 0);
    _floorURLSize = new Dimension(size.width, size.height);

      _canvasColor = Color.WHITE;
      _maskColor = Color.BLACK;

      // Must come after both grids are allocated, because reset reads getSize and clears every
      // cell; with _easyFOW still null it leaves easy fog off.
      reset();

      _encrypted = false;
      _shadows = false;

      _useGlobalGrid = false;
      _useExplorationMode = false;

      _gridStyle = "";

      }

  /**
   * Used alone, this constructor leaves _floor and _floor0 null: getSize then logs an error and
   * substitutes a 50 by 50 grid, and peekFloor0 creates its grid on demand.
   */
  @Deprecated
  public DMMapModel() {
    assignUIN();
    _name = "?";
    _moduleName = "";
    _listWalls = new ArrayList<>();
    _listCreatures = new ArrayList<>();
    _listItems = new ArrayList<>();

    _bundleASI = new AutoScalingImageBundle();
    _listTemplates = new ArrayList<>();

    _FOWPolygons = new LinkedList<>();
    _polygons = new LinkedList<>();
    _lights = new LinkedList<>();

    // Null stands for "no markers": accessMarkers turns it into an empty list, addMarker allocates
    // the list on first use, and deleteMarker returns it to null when the last marker is removed.
    _listMarkers = null;
    _referenceID = null;

    _canvasColor = Color.BLACK;
    _maskColor = _canvasColor;
    _gridColor = D20LF.C.Map.grid();
    
    _viewState = new GenericMapViewState();

      _version = D20.VERSION;
  }

  @Override
  public void pokeGridScale(int scale) {
    _gridScale = scale;
  }

  @Override
  public int peekGridScale() {
    int scale = 1;
    try {
      scale = Math.max(_gridScale,1);
    }catch(Exception e){
      scale = 1;
    }
    return scale;
  }

  @Override
  public void pokeFloorURLOffset(Point offset) {
    _floorURLOffset = offset;
  }

  @Override
  public Point peekFloorURLOffset() {
    if (_floorURLOffset == null) {
      _floorURLOffset = new Point(0, 0);
    }
    return _floorURLOffset;
  }

  @Override
  public void pokeShiftURLOffset(Point shift) {
    _shiftURLOffset = shift;
  }

  @Override
  public Point peekShiftURLOffset() {
    if (_shiftURLOffset == null) {
      _shiftURLOffset = new Point(0, 0);
    }
    return _shiftURLOffset;
  }

  @Override
  public void pokeWarpURLOffset(Point warp) {
    // The argument is stored as given, so null can still end up in the field; peekWarpURLOffset
    // turns it back into (0, 0) on read.
    if (_warpURLOffset == null) {
      _warpURLOffset = new Point(0, 0);
    }
    _warpURLOffset = warp;
  }

  @Override
  public Point peekWarpURLOffset() {
    if (_warpURLOffset == null) {
      _warpURLOffset = new Point(0, 0);
    }
    return _warpURLOffset;
  }

  public Dimension peekFloorURLSize() {
    return _floorURLSize;
  }

  public void pokeFloorURLSize(Dimension size) {
    _floorURLSize = size;
  }

  @Override
  public boolean isUseGlobalGrid() {
    return _useGlobalGrid;
  }

  @Override
  public void setUseGlobalGrid(boolean useGlobalGrid) {
    this._useGlobalGrid = useGlobalGrid;
  }

  @Override
  public boolean isUseExplorationMode() {
    return _useExplorationMode;
  }

  @Override
  public void setUseExplorationMode(boolean useExplorationMode) {
    this._useExplorationMode = useExplorationMode;
  }

  @Override
  public int generateKnotId() {
		return _knotCount++;
	}
	@Deprecated
	public int getKnotCount()
	{
		return this._knotCount;
	}

	@Deprecated
	public void setKnotCount(int knotCount)
	{
		this._knotCount = knotCount;
	}

  @Override
  public Long getUIN() {
    return _UIN;
  }

  public void assignUIN() {
    // Each call gives this map the next value from the shared counter, so two maps built one after
    // another get consecutive UINs.
    _UIN = Long.valueOf(_nextUIN++);
  }

  /**
   * Zeroes both grids in place, keeping their size, and rebuilds easy fog fully fogged only if it
   * was already on. The lists are replaced rather than cleared, so lists obtained earlier from
   * getters keep their old contents. Lights, polygons, markers and URLs are not touched.
   */
  public void reset() {
    Dimension size = getSize();

    for (int y = 0; y < size.height; y++) {
      for (int x = 0; x < size.width; x++) {
        _floor[y][x] = 0;
        _floor0[y][x] = 0;
      }
    }

    _FOWPolygons.clear();
    // The fog polygons were just cleared, so the cached area must be dropped to match.
    resetNegativeSpace();
    if (hasEasyFOW()) {
        establishEasyFOW();
    }

    _listCreatures = new ArrayList<>();
    _listWalls = new ArrayList<>();
    _listItems = new ArrayList<>();

    _bundleASI = new AutoScalingImageBundle();
    _listTemplates = new ArrayList<>();

    _viewState = new GenericMapViewState();

    _gridScale = 1;

    _referenceID = null;

    _useExplorationMode = false;

  }

  public GenericMapViewState getViewState() {
    return _viewState;
  }

  @Override
  public Dimension getSize() {
    if (_floor == null) {
      lg.error("floor dimensions corrupted.");
      _floor = new short[50][50];
    }
    return new Dimension(_floor[0].length, _floor.length);
  }

  public boolean containsCoordinate(Point coord) {
    Dimension size = getSize();
    // Bounds are half-open: on a 10 by 8 map, (9, 7) is inside and (10, 0) is not.
    return coord.x >= 0 && coord.x < size.width && coord.y >= 0 && coord.y < size.height;
  }

  public void addCreature(CreatureInPlay mob, Point location) {
    String mobsMapName = mob.getMapName();

    // A creature arriving from a differently named map has its map fields and its movement return
    // path cleared before it is stamped with this map.
    if (null != mobsMapName && mobsMapName.equals(this._name) == false) {
      mob.setMapName(null);
      mob.setMapUIN(null);
      mob.getMovement().accessReturnPath().clear();
    }

    mob.setMapName(getName());
    mob.setMapUIN(getUIN());
    mob.setLocation(location);

    // The checks run after the creature has been stamped, so if either one throws, the creature
    // points at this map without being in its list.
    if (_listCreatures.contains(mob))
      throw new IllegalStateException("This map already has this creature");
    else if (false == containsCoordinate(location))
      throw new IllegalArgumentException("Creature " + mob + " has invalid location " + location + " for map " + this._name);

    _listCreatures.add(mob);

    // Tethers are attached only after the creature is in the list.
    addTethers(mob);
  }

	private void addTethers(GenericMapObject mob) {
		List<Tethered> tethers = mob.getTethers();
		for (Tethered t : tethers) {
			lg.debug("Attaching Tether: " + t);
			Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
			t.attach(this);
		}
	}

	/**
	 * Matches with mob.matches rather than equals, so a different object standing for the same
	 * creature counts as present; null gives false.
	 */
	public boolean hasCreature(AbstractCreatureInPlay mob) {
    if (null == mob)
      return false;

    Iterator iter = _listCreatures.iterator();
    while (iter.hasNext()) {
      Object object = iter.next();
      if (object instanceof AbstractCreatureInPlay) {
        AbstractCreatureInPlay nextMob = (AbstractCreatureInPlay) object;
        if (mob.matches(nextMob))
          return true;
      }
    }

    return false;
  }

  public void moveCreature(CreatureInPlay mob) {
    // Removal uses equals. The creature is put in limbo only when it was found, and an absent
    // creature throws before any logging happens.
    if (false == _listCreatures.remove(mob)) {
      throw new IllegalArgumentException("Creature " + mob + " can't be removed from map " + this._name);
    }
    lg.info("Removing: " + mob + " from Map: " + getName());
    mob.putInLimbo();
  }

  public void removeCreature(CreatureInPlay mob) {
    if (false == _listCreatures.remove(mob)) {
      throw new IllegalArgumentException("Creature " + mob + " can't be removed from map " + this._name);
    }
    lg.info("Removing: " + mob + " from Map: " + getName());
    mob.putInLimbo();
  }

	private List<Tethered> removeTethers(GenericMapObject mob) {
		// Works from a copy because detach runs while iterating, and the object's own tether list
		// is then cut down by exactly the detached tethers; those tethers are returned.
		List<Tethered> tethers = new ArrayList<>(mob.getTethers());
		for (Tethered t : tethers)
			t.detach(this);
		mob.getTethers().removeAll(tethers);
		return tethers;
	}

  /**
   * Gives the caller the live list and leaves the map with a fresh empty one; the creatures' own
   * map name and UIN are not changed.
   */
  public ArrayList<AbstractCreatureInPlay> pullCreatures() {
    ArrayList<AbstractCreatureInPlay> creatures = _listCreatures;
    _listCreatures = new ArrayList<>();
    return creatures;
  }

  @Override
  public void creatureToFront(AbstractCreatureInPlay mob) {
    if (!_listCreatures.contains(mob)) {
      ArrayList<AbstractCreatureInPlay> found = new ArrayList<>();
      for (AbstractCreatureInPlay creature : _listCreatures) {
        if (creature.getUIN() == mob.getUIN()) {
          found.add(creature);
        }
      }
      _listCreatures.removeAll(found);
      _listCreatures.add(mob);
    } else if (_listCreatures.remove(mob)) {
      _listCreatures.add(mob);
    } else {
      throw new IllegalStateException("Creature " + mob.toString() + " can't be brought toFront, it's not on this map");
    }
  }

  @Override
  public void creatureToBack(AbstractCreatureInPlay mob) {
    if (_listCreatures.remove(mob)) {
      _listCreatures.add(0, mob);
    } else {
      throw new IllegalStateException("Creature " + mob.toString() + " can't be brought toBack, it's not on this map");
    }
  }

  @Override
  public GenericCreatureModel getCreature(Point location) {
    if (null == location)
      return null;

    // Scans from last to first, so where footprints overlap, the creature nearest the front wins.
    int numCreatures = _listCreatures.size();
    for (int i = numCreatures - 1; i >= 0; i--) {
      if (_listCreatures.get(i) instanceof AbstractCreatureInPlay) {
        AbstractCreatureInPlay mob = _listCreatures.get(i);
        if (mob.getFootprint().contains(location))
          return mob;
      }
    }
    return null;
  }

  @Override
  public ArrayList<ItemInPlay> getItems() {
    return _listItems;
  }

  /**
   * Returns the first item whose UIN matches; a null UIN fails when it is unboxed.
   */
  public ItemInPlay accessItem(Long UIN) {
    for (ItemInPlay item : _listItems) {
      if (item.getUIN() == UIN.longValue())
        return item;
    }
    return null;
  }

  public void addItem(ItemInPlay item, Point at) {
    // The location is not checked against the map bounds, and any UIN the item already had is
    // replaced with a new one from GameModel.
    item.setLocation(at);
    item.setMapUIN(_UIN);
    item.setUIN(GameModel.generateUIN(GameModel.UINType.Object));
    _listItems.add(item);

	  addTethers(item);
  }

  public void removeItem(ItemInPlay item) {
    // An absent item throws before its map UIN is cleared or its tethers are detached.
    if (!_listItems.remove(item)) {
      throw new IllegalArgumentException("Tried to delete nonexistent item: " + item);
    } else {
      item.setMapUIN(null);
    }
    removeTethers(item);
  }

  @Override
  public PublicItemInPlay getItem(Point location) {
    // Scans from last to first, so the item nearest the front is returned.
    int numItems = _listItems.size();
    for (int i = numItems - 1; i >= 0; i--) {
      ItemInPlay item = _listItems.get(i);
      if (item.getFootprint().contains(location))
        return item;
    }
    return null;
  }

	public ItemInPlay getItem(long UIN) {
		Iterator<ItemInPlay> iter = _listItems.iterator();
		while (iter.hasNext()) {
			ItemInPlay item = iter.next();
			if (UIN == item.getUIN())
				return item;
			}

		return null;
	}

    @Override
    public ArrayList<ItemInPlay> getItems(Point location) {
            int numItems = _listItems.size();
            ArrayList<ItemInPlay> items = new ArrayList<>();
            for (int i = numItems - 1; i >= 0; i--) {
                    ItemInPlay item = _listItems.get(i);
                    if (item.getFootprint().contains(location))
                            items.add(item);
            }
            return items;
    }

  @Override
  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public void setModuleName(String name) {
    _moduleName = name;
  }

  public String getModuleName() {
    return _moduleName;
  }

  @Override
  public short[][] peekFloor() {
    return _floor;
  }

  public void pokeFloor(short[][] floor) {
    _floor = floor;
  }

  @Override
  public String peekURL() {
    if (_floorURL != null) {
      return _floorURL;
    }
    return null;
  }

  public void pokeURL(String url) {
    _floorURL = url;
  }

  @Override
  public String peekWeatherURL() {
    if (_weatherURL != null) {
      return _weatherURL;
    }
    return null;
  }

  public void pokeWeatherURL(String url) {
    _weatherURL = url;
  }

  @Override
  public String peekOverlayURL() {
    if (_overlayURL != null) {
      return _overlayURL;
    }
    return null;
  }

  /**
   * Unlike setOverlayURL, this also asks the tabletop to toggle its browser layers, so it expects
   * the app's tabletop to be available.
   */
  public void pokeOverlayURL(String url) {
    _overlayURL = url;
    Rules.getInstance().getAbstractApp().accessTabletop().toggleBrowserLayers();
  }

  /**
   * Serializes the array as a Java object, gzips it and base64-encodes it; any failure is rethrown
   * as a RuntimeException.
   */
  private static String encode(short[][] floor) {
    try {

      byte[] rawZippedFloor = ObjectLibrary.gzipObject(floor);
      String encodedFloor = ObjectLibrary.base64EncodeBytes(rawZippedFloor);

      return encodedFloor;

    } catch (Exception ex) {
      throw new RuntimeException("Unable to encode floor", ex);
    }
  }

  /**
   * Reverses encode and casts the result, so a string that does not hold a short[][] fails with a
   * RuntimeException.
   */
  private static short[][] decode(String floor) {
    try {

      byte[] rawZippedFloor = ObjectLibrary.base64DecodeString(floor);
      short[][] decodedFloor = (short[][]) ObjectLibrary.gunzipObject(rawZippedFloor);

      return decodedFloor;

    } catch (Exception ex) {
      throw new RuntimeException("Unable to decode floor", ex);
    }
  }

  /**
   * This pair carries the floor grid as text, paired with the get/set accessors for the other
   * grids.
   */
  public String getFloorEncoded() {
    return encode(_floor);
  }

  public void setFloorEncoded(String floor) {
    _floor = decode(floor);
  }

  @Deprecated
  public String getFloor0Encoded() {
    return encode(_floor0);
  }

  @Deprecated
  public void setFloor0Encoded(String floor0) {
    _floor0 = decode(floor0);
  }

  /**
   * Returns null when there are no fog polygons; otherwise the normalized shapes are combined by
   * FogOfWarUtil.
   */
  public Shape combinedFogOfWarRegions() {
    if (this._FOWPolygons.isEmpty()) {
      return null;
    }
    return FogOfWarUtil.combineShapes(buildShapes());
  }

    /**
     * Wraps each fog polygon in a region, keeping the list order.
     */
    public List<FogOfWarRegion> buildRegions() {
    ArrayList<FogOfWarRegion> regions = new ArrayList<>(_FOWPolygons.size());

    Iterator<Polygon> iter = _FOWPolygons.iterator();
    while (iter.hasNext()){
      Polygon fow = iter.next();
      regions.add(new FogOfWarRegion(fow));
    }
    return regions;
  }

  public List<Shape> buildShapes() {
    ArrayList<Shape> shapes = new ArrayList<>(_FOWPolygons.size());

    Iterator<Polygon> iter = _FOWPolygons.iterator();
    while (iter.hasNext()){
      Polygon fow = iter.next();
      // Each polygon goes through GenericMapView.normalize before it is added.
      Shape shape = GenericMapView.normalize(fow);
      shapes.add(shape);
    }
    return shapes;
  }

    /**
     * Cells outside the grid count as not fogged. The caller must make sure easy fog is on,
     * because _easyFOW is read without a null check.
     */
    private boolean isCoveredByEasyFogOfWar(int x, int y) {
          if (x < 0 ||
              y < 0 ||
              x >= _easyFOW[0].length ||
              y >= _easyFOW.length) {
            return false;
          }

          return _easyFOW[y][x];
        }

	private boolean doesEasyFogOfWarCompleteCoverUnit(Rectangle footprint) {
		if (hasEasyFOW()) {
			// Counts down from the right and bottom edges, which are exclusive: a footprint at (2,
			// 3) of size 2 by 1 checks (3, 3) then (2, 3). Any footprint cell off the grid makes
			// the result false, and a footprint with zero width gives true.
			for(int x = footprint.x + footprint.width; x-- > footprint.x;)
				for(int y = footprint.y+footprint.height; y-- > footprint.y;)
					if (isCoveredByEasyFogOfWar(x, y) == false)
						return false;
			return true;
		}
		else
			return false;
	}

  @Override
	public Area peekNegativeSpace() {
    // Uses the same lock as resetNegativeSpace, so a rebuild and a reset cannot interleave;
    // callers get the shared cached Area.
    synchronized (this) {
      if(null == _negativeSpace) {
        LoggingManager.debug(DMMapModel.class, "Rebuilding negative space");
        _negativeSpace = GenericMapView.buildNegativeAreaInMapSpace(getSize(), _FOWPolygons);
      }
      return _negativeSpace;
    }
  }
	
	public void resetNegativeSpace(){
    synchronized (this) {
      _negativeSpace = null;
    }
  }

  /**
   * A missing mask passes through as null; otherwise it uses the same gzip and base64 scheme as
   * the floor.
   */
  @Deprecated
  public String getFloorMaskEncoded() {
    if (null == _floorMask)
      return null;

    try {

      byte[] rawZippedFloorMask = ObjectLibrary.gzipObject(_floorMask);
      String encodedFloor = ObjectLibrary.base64EncodeBytes(rawZippedFloorMask);

      return encodedFloor;

    } catch (Exception ex) {
      throw new RuntimeException("Unable to encode floor", ex);
    }
  }

  @Deprecated
  public void setFloorMaskEncoded(String floorMask) {
    if (null == floorMask)
      _floorMask = null;
    else {
      try {

        byte[] rawZippedFloorMask = ObjectLibrary.base64DecodeString(floorMask);
        int[][] decodedFloorMask = (int[][]) ObjectLibrary.gunzipObject(rawZippedFloorMask);

        _floorMask = decodedFloorMask;

      } catch (Exception ex) {
        throw new RuntimeException("Unable to decode floor", ex);
      }
    }
  }

  @Override
  public LinkedList<Polygon> getFOWPolygons() {
    return _FOWPolygons;
  }

  @Deprecated
  public void setFOWPolygons(LinkedList<Polygon> fOWPolygons) {
    _FOWPolygons = fOWPolygons;
  }

  @Override
  public LinkedList<Polygon> getPolygons() {
    return _polygons;
  }

  @Deprecated
  public void setPolygon(LinkedList<Polygon> polygons) {
    _polygons = polygons;
  }

  @Override
  public LinkedList<Light> getLights() {
    return _lights;
  }


  @Deprecated
  public void setLights(LinkedList<Light> lights) {
    // The old list is cleared before it is replaced, so anyone still holding it sees it emptied.
    _lights.clear();
    _lights = lights;
  }

  /**
   * The argument must not be the list from getLights, because deleteLight removes from that list
   * while this loop iterates over it.
   */
  public void deleteLights(List<Light> lights) {
    for (Light l : lights) {
      deleteLight(l);
    }
  }

  public Light duplicateLight(Light light) {
    lg.info("Duplicating Light: " + light);
    Light l = new Light();
    // The copy is shifted half a unit on each axis, so a light at (4, 2) is copied to (4.5, 2.5).
    Point2D.Double offset = new Point2D.Double(0.5, 0.5);
    boolean viz = false;

    l.setName(UUID.randomUUID().toString());
    l.setName(light.getName());
    l.setRadius(light.getRadius());
    l.setArc(light.getArc());
    l.setRotation(light.getRotation());
    l.setPosition(new Point2D.Double((light.getPosition().x + offset.x), (light.getPosition().y + offset.y)));
    l.setFill(light.getFill());
    l.setRing(light.getRing());
    l.setLightImage(light.getLightImage());
    l.setGradient(light.getGP1(), light.getGP2(), light.getGradientColors());

    // The copy is added to the map's lights and attached to this map before it is returned.
    _lights.add(l);

	  l.attach(this);

	  return l;


  }

  /**
   * Removes the light from the map's list (logging if it is absent), then from every creature or
   * item that owns it or is tethered to it. Those objects are found through peekMobs.
   */
  public void deleteLight(Light light) {
    lg.info("Deleting Light: " + light);
    boolean removed = _lights.remove(light);
    if (!removed) {
      lg.error("Failed to find Light for removal: " + light);
    }
    for (GenericMapObject mob : peekMobs(MobFilter.ownedLight(light))) {
      if (mob.getLights().remove(light)) {
        lg.debug("Removed owned Light: " + light + " from: " + mob);
      } else {
        lg.debug("Failed to remove owned Light: " + light + " from: " + mob);
      }
    }
    for (GenericMapObject mob : peekMobs(MobFilter.tetheredLight(light))) {
      if (mob.getTethers().remove(light)) {
        lg.debug("Removed tethered Light: " + light + " from: " + mob);
      }else {
        lg.debug("Failed to remove tethered Light: " + light + " from: " + mob);
      }
    }

  }

  @Override
  public boolean isUseGradients() {
    return _useGradients;
  }

  public void setUseGradients(boolean isOn) {
    _useGradients = isOn;
  }
  
  @Override
  public boolean isHideNegativeSpace() {
    return _hideNegativeSpace;
  }

  public void setHideNegativeSpace(boolean hide) {
    _hideNegativeSpace = hide;
  }
  
  @Override
  public String isShowStatusMarkers() {
    // First see if there's a DMPreference for it
    if(!(Boolean)Rules.getInstance().getAbstractApp().accessPreferences().accessObject("statusReveal")){
      return "";
    }else{
      _showStatusMarkers = (String)Rules.getInstance().getAbstractApp().accessPreferences().accessObject("showStatusMarkers");
      return _showStatusMarkers;
    }
  }

  @Override
  public ArrayList<GenericMapWall> getWalls() {
    return _listWalls;
  }

  public void addWall(GenericMapWall wall) {
    // A wall equal to one already in the list replaces it at the same index, keeping the order;
    // otherwise the wall is appended.
    int numWalls = _listWalls.size();
    for (int i = 0; i < numWalls; i++) {
      if (wall.equals(_listWalls.get(i))) {
        _listWalls.set(i, wall);
        return;
      }
    }
    _listWalls.add(wall);
  }

  public void removeWall(int x1, int y1, int x2, int y2) {
    Iterator<GenericMapWall> i = _listWalls.iterator();
    while (i.hasNext()) {
      GenericMapWall wall = i.next();
      // Removes every wall on the segment in either direction, so (1, 2)-(3, 4) also matches a
      // wall stored as (3, 4)-(1, 2).
      if (wall.equals(x1, y1, x2, y2) || wall.equals(x2, y2, x1, y1))
        i.remove();
    }
  }

  @Override
  public ArrayList<AbstractCreatureInPlay> getCreatures() {
    return _listCreatures;
  }

  @Override
  public AutoScalingImageBundle accessBundle_AutoScalingImage() {
    return _bundleASI;
  }

  @Override
  public boolean equals(Object o) {
    // Two maps are equal when their UINs are equal.
    if (o instanceof DMMapModel) {
      return _UIN.equals(((DMMapModel) o)._UIN);
    } else {
      return false;
    }
  }

  public void rewire(ResWiring wiring) {
    // The item wiring is fetched once and used for both the creatures and the loose items.
    CategoryImportEntities wiringItems = wiring.get("ITEM");

    rewireFloor(wiring.get("FLR"));
    rewireCreatures(wiring.get("CTR"), wiringItems);
    rewireItems(wiringItems);
  }

  private void rewireFloor(CategoryImportEntities wiring) {
    Dimension mapSize = getSize();
    short[][] floor = this.peekFloor();
    for (int y = 0; y < mapSize.height; y++) {
      for (int x = 0; x < mapSize.width; x++) {
        // Only tile values above 256 are remapped: 300 becomes its new ID, while 12 is left as it
        // is. An unknown ID is logged and keeps its old value.
        if (floor[y][x] > 256) {
          try {
            floor[y][x] = wiring.getNewIDFromOldID(floor[y][x]);
          } catch (UnknownEntityException uee) {
            LoggingManager.severe(DMMapModel.class, uee.getMessage());
          }
        }
      }
    }

    // The auto-scaling image bundle is rewired with the same floor wiring.
    _bundleASI.rewire(wiring);
  }

  private void rewireCreatures(CategoryImportEntities wiringCreature, CategoryImportEntities wiringItems) {
    DecisionVC_AbstractPortable.rewireCreatures(this.getCreatures(), wiringCreature, wiringItems);
  }

  private void rewireItems(CategoryImportEntities wiring) {
    DecisionVC_AbstractPortable.rewireItems(getItems(), wiring);
  }

  @Override
  public ArrayList<MapTemplate> getTemplates() {
    return _listTemplates;
  }

  @Override
  public Optional<MapTemplate> getTemplate(String id) {
    // Returns the first template with a non-null, equal ID, so a null id never matches.
    return _listTemplates.stream().filter(temp -> temp.getId() != null && temp.getId().equals(id)).findFirst();
  }

  @Override
  public List<AbstractCreatureInPlay> getCreaturesUnderTemplate(String id, AbstractApp abstractApp){

    // Returns an empty mutable list when no template has this ID.
    List<AbstractCreatureInPlay> targets = new ArrayList<>();
    Optional<MapTemplate> template = getTemplate(id);
    if(template.isPresent()) {
      targets = FeatureMapTemplateCalculator.findTargetedCreaturesUnderTemplate(template.get(), abstractApp);
    }
    return targets;
  }

  public void handleLegacyFogOfWar(DM dm, BlockerView blocker) {
    // Asks the user only when the converter finds the old mask worth converting. Easy builds a
    // fully fogged cell grid, while Primitive and Fused convert the mask to polygons, with Fused
    // passing true. A conversion error is shown in a dialog rather than thrown.
    if (LegacyFoWConverter.isInteresting(_floorMask)) {
      LegacyFoWConverter.Mode mode = LegacyFoWConverter.showConfirmation(blocker);

      if (mode == LegacyFoWConverter.Mode.Easy) {
        establishEasyFOW();
      } else if (mode == LegacyFoWConverter.Mode.Primitive || mode == LegacyFoWConverter.Mode.Fused) {
        try {
          LegacyFoWConverter.convertLegacyFoW(dm, this, _floorMask, blocker, (mode == LegacyFoWConverter.Mode.Fused));
        } catch (Exception e) {
          D20LF.Dlg.showError(blocker, "Failed to convert Legacy Fog of War.", e);
        }
      }

      // The hint is triggered for whichever mode was chosen.
      dm.triggerHint("legacy_fow_convert", blocker);
    }

    // The mask is dropped in every case, so later calls find nothing to convert.
    _floorMask = null;
  }

  /**
   * Binds each creature and item to this map and gives any with UIN 0 a fresh one. It then
   * re-registers creatures the game does not know about and recomputes the bounds, normals and
   * anchor of every fog polygon.
   */
  public void sanityCheck(DM dm, BlockerView blocker) {
    GameModel game = dm.accessGameNative();

    Map<Long, AbstractCreatureInPlay> creatures = game.accessMapOfAllCreatures();

    Iterator<AbstractCreatureInPlay> i = _listCreatures.iterator();
    while (i.hasNext()) {
      Object obj = i.next();
      if (obj instanceof AbstractCreatureInPlay || obj instanceof CreatureInPlay) {
        CreatureInPlay mob = (CreatureInPlay) obj;
        mob.sanityCheck(dm);
        mob.assignMap(this);
        if (mob.getUIN() == 0)
          mob.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));

        Long UIN = Long.valueOf(mob.getUIN());
        if (!creatures.containsKey(UIN)) {
          LoggingManager.info(DMMapModel.class, "Creature " + mob.getName() + " on Map but not in CreatureBar, fixing.");
          try {
            // Errors from the removal are ignored, so the add below always runs.
            game.removeCreature(mob, true);
          } catch (Exception e) {
          }
          game.addCreature(mob);
        }
      }
    }

    for (ItemInPlay item : _listItems) {
      item.assignMap(this);
      if (item.getUIN() == 0) {
        item.setUIN(GameModel.generateUIN(GameModel.UINType.Object));
      }
    }

    for (Polygon polygon : _FOWPolygons) {
      polygon.calcBounds();
      polygon.calcNormals();
      polygon.centerAnchor();
    }
  }

  public final Short getReferenceID() {
    return _referenceID;
  }

  public final void setReferenceID(Short referenceID) {
    this._referenceID = referenceID;
  }

  @Override
  public String toString() {
    // Shows the map's UIN, for example Map_7.
    return "Map_" + _UIN.toString();
  }

  @Override
  public synchronized List<MapMarker> accessMarkers() {
    // Returns a read-only view of the live list rather than a snapshot; when there are no markers,
    // the result is an empty list.
    if (null == _listMarkers)
      return Collections.emptyList();

    return Collections.unmodifiableList(_listMarkers);
  }

  public synchronized boolean deleteMarker(MapMarker.MarkerKey key) {
    if (null == _listMarkers)
      return false;

    int numMarkers = _listMarkers.size();
    for (int i = 0; i < numMarkers; i++) {
      MapMarker marker = _listMarkers.get(i);
      if (key.matches(marker)) {
        // Only the first match is removed, and the list goes back to null once it is empty.
        _listMarkers.remove(i);
        if (_listMarkers.isEmpty())
          _listMarkers = null;
        return true;
      }
    }

    return false;
  }

  public synchronized boolean replaceMarker(MapMarker.MarkerKey key, MapMarker replacementMarker) {
    if (null == _listMarkers)
      return false;

    int numMarkers = _listMarkers.size();
    for (int i = 0; i < numMarkers; i++) {
      MapMarker marker = _listMarkers.get(i);
      if (key.matches(marker)) {
        // Replaces the first match in place; the replacement is not checked against the other
        // markers' keys.
        _listMarkers.set(i, replacementMarker);
        return true;
      }
    }

    return false;
  }

  public synchronized boolean addMarker(MapMarker newMarker, boolean initializeFocus) {
    // The view focus is clamped into the grid and used as the marker's position: on a 10 by 8 map,
    // a focus of (-3, 12) places the marker at (0, 7).
    if (initializeFocus) {
      Point markerAt = _viewState.getFocus();

      Dimension size = getSize();
      if (markerAt.x < 0)
        markerAt.x = 0;
      else if (markerAt.x >= size.width)
        markerAt.x = size.width - 1;

      if (markerAt.y < 0)
        markerAt.y = 0;
      else if (markerAt.y >= size.height)
        markerAt.y = size.height - 1;

      newMarker.setX(markerAt.x);
      newMarker.setY(markerAt.y);
    }

    if (null == _listMarkers) {
      _listMarkers = new ArrayList<>(2);
      _listMarkers.add(newMarker);
      return true;
    }

    //Ensure no cluster overlap
    MapMarker.MarkerKey key = newMarker.buildKey();
    int numMarkers = _listMarkers.size();
    for (int i = 0; i < numMarkers; i++) {
      MapMarker marker = _listMarkers.get(i);
      if (key.matches(marker))
        return false;
    }

    _listMarkers.add(0, newMarker);

    return true;
  }

  public String getVersion() {
    return _version;
  }

  public void setVersion(String version) {
    _version = version;
  }

  /**
   * Copies the overlapping top-left block and leaves the rest zero. Going from 10 by 8 to 6 by 12,
   * rows 0 to 7 keep their first 6 columns and rows 8 to 11 are all zero.
   */
  private static short[][] resize(short[][] oldFloor, Dimension size) {
    short[][] floor = new short[size.height][size.width];
    for (int i = 0; i < Math.min(oldFloor.length, size.height); i++)
      System.arraycopy(oldFloor[i], 0, floor[i], 0, Math.min(oldFloor[i].length, size.width));
    return floor;
  }

  /**
   * Both grids are resized the same way; easy fog is resized only when it is on.
   */
  public void resize(Dimension size) {
    _floor = resize(_floor, size);
    _floor0 = resize(_floor0, size);
    if (hasEasyFOW()) {
      boolean[][] easy = new boolean[size.height][size.width];

      // New cells start fogged; existing rows keep their fog state
      for (int y = 0; y < size.height; y++) {
        Arrays.fill(easy[y], true);
        if (y < _easyFOW.length)
          System.arraycopy(_easyFOW[y], 0, easy[y], 0, Math.min(_easyFOW[y].length, size.width));
      }

        _easyFOW = easy;
      }

    }

  @Override
  public short[][] peekFloor0() {
    // Creates a zeroed grid matching the floor size when none is present.
    if (null == _floor0) {
      LoggingManager.info(DMMapModel.class,"Initializing legacy map with floor0");
      Dimension size = getSize();
      _floor0 = new short[size.height][size.width];
    }
    return _floor0;
  }

  public void pokeFloor0(short[][] floor0) {
    _floor0 = floor0;
  }

  @Deprecated
  public void setGridScale(int gridScale) {
    this._gridScale = gridScale;
  }

  /**
   * Returns the raw stored value, while peekGridScale clamps it to at least 1.
   */
  public int getGridScale() {
    return _gridScale;
  }

  @Deprecated
  public void setFloorURL(String floorURL) {
    this._floorURL = floorURL;
  }

  public String getFloorURL() {
    return _floorURL;
  }

  @Deprecated
  public void setFloorURLOffset(Point floorURLOffset) {
    this._floorURLOffset = floorURLOffset;
  }

  public Point getFloorURLOffset() {
    return _floorURLOffset;
  }

  @Deprecated
  public void setFloorURLShift(Point floorURLShift) {
    this._shiftURLOffset = floorURLShift;
  }

  public Point getFloorURLShift() {
    return _shiftURLOffset;
  }

  @Deprecated
  public void setWarpURL(Point warp) {
    this._warpURLOffset = warp;
  }

  public Point getWarpURL() {
    return _warpURLOffset;
  }

  @Deprecated
  public void setFloorURLSize(Dimension size) {
    this._floorURLSize = size;
  }

  public Dimension getFloorURLSize() {
    return _floorURLSize;
  }

  @Deprecated
  public void setOverlayURL(String overlayURL) {
    this._overlayURL = overlayURL;
  }

  public String getOverlayURL() {
    return _overlayURL;
  }

  @Deprecated
  public void setWeatherURL(String weatherURL) {
    this._weatherURL = weatherURL;
  }

  public String getWeatherURL() {
    return _weatherURL;
  }

  @Deprecated
  public void setCreatures(ArrayList<AbstractCreatureInPlay> creatures) {
    this._listCreatures = creatures;
  }

  @Deprecated
  public void setWalls(ArrayList<GenericMapWall> walls) {
    this._listWalls = walls;
  }

  @Deprecated
  public void setItems(ArrayList<ItemInPlay> items) {
    this._listItems = items;
  }

  @Deprecated
  public void setBundle_ASI(AutoScalingImageBundle bundleASI) {
    _bundleASI = bundleASI;
  }

  @Deprecated
  public AutoScalingImageBundle getBundle_ASI() {
    return this._bundleASI;
  }

  @Deprecated
  public void setTemplates(ArrayList<MapTemplate> templates) {
    this._listTemplates = templates;
  }

  @Deprecated
  public void setViewState(GenericMapViewState viewState) {
    this._viewState = viewState;
  }

  @Override
  public Color getGridColor() {
    return _gridColor;
  }

  public void setGridColor(Color color) {
    this._gridColor = color;
  }

  @Override
  public String getGridStyle() {
    if (_gridStyle == null) {
      return "";
    }
    return _gridStyle;
  }

  public void setGridStyle(String gridStyle) {
    this._gridStyle = gridStyle;
  }

  @Override
  public Color getCanvasColor() {
    return _canvasColor;
  }

  public void setCanvasColor(Color color) {
    this._canvasColor = color;
  }

  @Override
  public Color getMaskColor() {
    return _maskColor;
  }

  public void setMaskColor(Color maskColor) {
    this._maskColor = maskColor;
  }

  @Deprecated
  public ArrayList<MapMarker> getMarkers() {
    return _listMarkers;
  }

  @Deprecated
  public void setMarkers(ArrayList<MapMarker> markers) {
    this._listMarkers = markers;
  }

  /**
   * True when the flag is set or when any creature's template asks for encryption; the creature
   * loop runs only if the flag is off.
   */
  public boolean shouldBeEncrypted() {
    if (_encrypted) {
      return true;
    } else {

      for (AbstractCreatureInPlay ctr : getCreatures()) {
        if (ctr.getTemplate().shouldBeEncrypted()) {
          return true;
        }
      }

      return false;
    }
  }

  @Override
  public boolean isEncrypted() {
    return _encrypted;
  }

  @Override
  public void setEncrypted(boolean encrypted) {
    _encrypted = encrypted;
  }

  @Deprecated
  public String getShowStatusMarkers() {
    return _showStatusMarkers;
  }

  @Deprecated
  public void setShowStatusMarkers(String showStatusMarkers) {
    _showStatusMarkers = showStatusMarkers;
  }

  /**
   * Uses the same gzip and base64 scheme as the floor; a null grid passes through as null.
   */
  @Deprecated
  public String getEasyFOWEncoded() {
    if (null == _easyFOW)
      return null;

    try {

      byte[] rawZipped = ObjectLibrary.gzipObject(_easyFOW);
      String encoded = ObjectLibrary.base64EncodeBytes(rawZipped);

      return encoded;

    } catch (Exception ex) {
      throw new RuntimeException("Unable to encode easyFOW", ex);
    }
  }

  @Deprecated
  public void setEasyFOWEncoded(String encoded) {
    if (null == encoded)
      _easyFOW = null;
    else {
      try {

        byte[] rawZipped = ObjectLibrary.base64DecodeString(encoded);
        boolean[][] decoded = (boolean[][]) ObjectLibrary.gunzipObject(rawZipped);

        _easyFOW = decoded;

      } catch (Exception ex) {
        throw new RuntimeException("Unable to decode easyFOW", ex);
      }
    }
  }

  @Deprecated
  public boolean isShadows() {
    return _shadows;
  }

  @Deprecated
  public void setShadows(boolean shadows) {
    _shadows = shadows;
  }

  @Override
  public boolean hasEasyFOW() {
    return null != _easyFOW;
  }

  /**
   * Throws away any existing fog and builds a grid the size of the floor with every cell set to
   * flood.
   */
  public void establishEasyFOW(boolean flood) {
    Dimension size = getSize();
    _easyFOW = new boolean[size.height][size.width];

    for (int y = 0; y < size.height; y++) {
      Arrays.fill(_easyFOW[y], flood);
    }
  }

  /**
   * Builds a fully fogged grid.
   */
  public void establishEasyFOW() {
    establishEasyFOW(true);
  }

  /**
   * Turns easy fog off; hasEasyFOW then reports false.
   */
  public void dismantleEasyFOW() {
    _easyFOW = null;
  }

  @Override
  public boolean[][] peekEasyFOW() {
    return _easyFOW;
  }

  @Override
  public Collection<GenericMapObject> peekMobs(final MobFilter filter) {
    // The result is filled by the runnable handed to SwingSafe.runWait, creatures first and then
    // items, so it is complete only once that call has run the scan.
    final Collection<GenericMapObject> mobs = new ArrayList<GenericMapObject>();
    SwingSafe.runWait(new SafeRunnable("peekMobs") {
      @Override
      protected void safeRun() {
        for (Object o : getCreatures()) {
          if (o instanceof AbstractCreatureInPlay) {
            AbstractCreatureInPlay ctr = (AbstractCreatureInPlay) o;
            if (filter.apply(ctr)) {
              mobs.add(ctr);
            }
          }
        }
        for (ItemInPlay item : getItems()) {
          if (filter.apply(item)) {
            mobs.add(item);
          }
        }
      }
    });
    return mobs;
  }

	/**
	 * True only when a reference ID is set and equals the reference's ID; a null reference fails
	 * once an ID is set.
	 */
	public boolean equalsReference(StoredMapReference reference) {
		if (this.getReferenceID() != null && this.getReferenceID().shortValue() == reference.getID())
			return true;
		return false;
	}


}
