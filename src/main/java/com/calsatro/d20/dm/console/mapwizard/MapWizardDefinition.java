/*
 * Holds the settings a map-making wizard collects and turns them into a DMMapModel. The settings
 * cover name, module, grid size in cells, colours, image source, fog options, zoom and offset,
 * plus imported walls, doors and lights. The constructor and reset set the same defaults, and
 * glean copies a definition for the next map while clearing what belongs to one map only. buildMap
 * reads every stored value at call time, so setters and the live collections from accessShapes,
 * accessDoors and accessLights must be filled before it is called.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class MapWizardDefinition implements Serializable {

	private static final long serialVersionUID = 8853781287356788119L;

	/**
	 * Empty name used by the constructor, reset and glean to mark a map that has not been named
	 * yet.
	 */
	static final String INITIAL_MAP_NAME = "";

	private String _name;
	private String _module;
	private String _imageFilename;
	private String _imagePath;
	private String _urlPath;

	/**
	 * Map size in grid cells, read and written as a pair by peekDimension and pokeDimension; the
	 * default is 25 by 25.
	 */
	private int _unitsW;
	private int _unitsH;

	private Color _colorGrid, _colorCanvas, _colorFoW;

	private boolean _easyFoW, _applyEasy;

	private boolean _overrideFilename, _overridePath;

	private int _pixelsPerCell;

	private double _dragGridZoom;

	private Point _offset;

	private boolean _rescale;

	private boolean _isHex;

	private boolean _freeMovement;
	
	/**
	 * Size handed to pokeFloorURLSize when the image is a URL; it stays null until setSize is
	 * called.
	 */
	private Dimension _size;

	// Imported walls, doors and lights of the map being made, in squares.
	private LinkedHashMap<String, LinkedList<Knot>> _shapes;
	private LinkedHashMap<String, LinkedList<Knot>> _doors;
	private ArrayList<Light> _lights;

	public MapWizardDefinition() {
		_name = INITIAL_MAP_NAME;
		_module = "My Maps";

		_unitsH = 25;
		_unitsW = 25;

		_colorGrid = Color.DARK_GRAY;
		_colorCanvas = Color.LIGHT_GRAY;
		_colorFoW = Color.BLACK;

		_pixelsPerCell = 100;

		_imageFilename = "";
		_imagePath = "Imported";
		_urlPath = "";

		_easyFoW = false;
		_applyEasy = false;

		_overrideFilename = false;
		_overridePath = false;

		_dragGridZoom = 1.0;

		_offset = new Point(0, 0);

		_rescale = true;

		_isHex = false;

		_freeMovement = true;
		
		_size = null;

		_shapes = new LinkedHashMap<String, LinkedList<Knot>>();
		_doors = new LinkedHashMap<String, LinkedList<Knot>>();
		_lights = new ArrayList<Light>();
	}

	/**
	 * Sets the same defaults as the constructor, and also replaces the three collections with new
	 * ones, so maps or lists taken earlier from the access methods no longer feed buildMap.
	 */
	public void reset() {
		_name = INITIAL_MAP_NAME;
		_module = "My Maps";

		_unitsH = 25;
		_unitsW = 25;

		_colorGrid = Color.DARK_GRAY;
		_colorCanvas = Color.LIGHT_GRAY;
		_colorFoW = Color.BLACK;

		_pixelsPerCell = 100;

		_imageFilename = "";
		_imagePath = "Imported";
		_urlPath = "";

		_easyFoW = false;
		_applyEasy = false;

		_overrideFilename = false;
		_overridePath = false;

		_dragGridZoom = 1.0;

		_offset = new Point(0, 0);

		_rescale = true;

		_isHex = false;

		_freeMovement = true;
		
		_size = null;

		_shapes = new LinkedHashMap<String, LinkedList<Knot>>();
		_doors = new LinkedHashMap<String, LinkedList<Knot>>();
		_lights = new ArrayList<Light>();
	}

	/**
	 * Relies on serializing every field, including the knot and light collections, and casts the
	 * result back.
	 */
	public MapWizardDefinition deepClone() {
		return (MapWizardDefinition) ObjectLibrary.deepCloneUsingSerialization(this);
	}

	// Copies the settings but clears the per-map name, image and offset
	static MapWizardDefinition glean(MapWizardDefinition def) {
		// Beyond the name, image and offset, the imported walls, doors and lights are also
		// emptied, while the module, colours, grid size, zoom and fog options carry over.
		MapWizardDefinition copy = def.deepClone();
		copy._name = INITIAL_MAP_NAME;
		copy._imageFilename = "";
		copy._offset = new Point(0, 0);
		copy._shapes = new LinkedHashMap<String, LinkedList<Knot>>();
		copy._doors = new LinkedHashMap<String, LinkedList<Knot>>();
		copy._lights = new ArrayList<Light>();
		return copy;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getModule() {
		return _module;
	}

	public void setModule(String module) {
		_module = module;
	}

	/**
	 * Builds a new Dimension on each call, width from _unitsW and height from _unitsH, so changing
	 * the result does not change this definition.
	 */
	public Dimension peekDimension() {
		return new Dimension(_unitsW, _unitsH);
	}

	public void pokeDimension(Dimension dim) {
		_unitsW = dim.width;
		_unitsH = dim.height;
	}

	public int getUnitsW() {
		return _unitsW;
	}

	public void setUnitsW(int unitsW) {
		_unitsW = unitsW;
	}

	public int getUnitsH() {
		return _unitsH;
	}

	public void setUnitsH(int unitsH) {
		_unitsH = unitsH;
	}

	public Color getColorGrid() {
		return _colorGrid;
	}

	public void setColorGrid(Color colorGrid) {
		_colorGrid = colorGrid;
	}

	public Color getColorCanvas() {
		return _colorCanvas;
	}

	public void setColorCanvas(Color colorCanvas) {
		_colorCanvas = colorCanvas;
	}

	public Color getColorFoW() {
		return _colorFoW;
	}

	public void setColorFoW(Color colorFoW) {
		_colorFoW = colorFoW;
	}

	public boolean isEasyFoW() {
		return _easyFoW;
	}

	public void setEasyFoW(boolean easyFoW) {
		_easyFoW = easyFoW;
	}

	public boolean isApplyEasy() {
		return _applyEasy;
	}

	public void setApplyEasy(boolean applyEasy) {
		_applyEasy = applyEasy;
	}

	public int getPixelsPerCell() {
		return _pixelsPerCell;
	}

	public void setPixelsPerCell(int pixelsPerCell) {
		_pixelsPerCell = pixelsPerCell;
	}

	public String getImageFilename() {
		return _imageFilename;
	}

	public void setImageFilename(String imageFilename) {
		_imageFilename = imageFilename;
	}

	public String getImagePath() {
		return _imagePath;
	}

	public void setImagePath(String path) {
		_imagePath = path;
	}

	public void setURLPath(String urlPath) {
		_urlPath = urlPath;
	}

	public String getURLPath() {
		return _urlPath;
	}

	public boolean isOverrideFilename() {
		return _overrideFilename;
	}

	public void setOverrideFilename(boolean overrideName) {
		_overrideFilename = overrideName;
	}

	public boolean isOverridePath() {
		return _overridePath;
	}

	public void setOverridePath(boolean overridePath) {
		_overridePath = overridePath;
	}

	/**
	 * Scales by the drag-grid zoom and truncates toward zero: with zoom 1.5, zoom(50) gives 75 and
	 * unzoom(50) gives 33, so unzoom(zoom(x)) may differ from x.
	 */
	public int zoom(double value) {
		return (int) (value * _dragGridZoom);
	}

	public int unzoom(double value) {
		return (int) (value / _dragGridZoom);
	}

	public double getDragGridZoom() {
		return _dragGridZoom;
	}

	public void setDragGridZoom(double dragGridZoom) {
		_dragGridZoom = dragGridZoom;
	}

	/**
	 * The offset is copied both on the way out and on the way in (setOffset), so no caller holds
	 * the stored Point.
	 */
	public Point getOffset() {
		return new Point(_offset);
	}

	public void setOffset(Point offset) {
		_offset = new Point(offset);
	}

	public boolean isRescale() {
		return _rescale;
	}

	public void setRescale(boolean rescale) {
		_rescale = rescale;
	}

	public boolean isHex() {
		return _isHex;
	}

	public void setHex(boolean isHex) {
		_isHex = isHex;
	}

	public boolean isFreeMovement() {
		return _freeMovement;
	}

	public void setFreeMovement(boolean freeMovement) {
		_freeMovement = freeMovement;
	}

	/**
	 * Steps run in a fixed order: create the model from name, module and cell size; set colours;
	 * attach a URL image; set fog and hex grid; add walls as open lines and doors as closed
	 * outlines; reset negative space; then add lights.
	 */
	DMMapModel buildMap() {
		DMMapModel map = new DMMapModel(_name, _module, peekDimension());
		map.setGridColor(_colorGrid);
		map.setCanvasColor(_colorCanvas);
		map.setMaskColor(_colorFoW);
		
		// If the file is a URL..
		if (_imageFilename.contains("http") || _imageFilename.contains("file")) {
			map.pokeFloorURLSize(_size);
			map.pokeURL(_imageFilename);
		}

		if (_easyFoW) map.establishEasyFOW(_applyEasy);

		if (_isHex) {
			map.setGridStyle("hex");
		}

		for (LinkedList<Knot> knots : _shapes.values())
			addPolygon(map, knots, Polygon.Types.WALL, false);
		for (LinkedList<Knot> knots : _doors.values())
			addPolygon(map, knots, Polygon.Types.DOOR, true);
		// Negative space is recomputed only when at least one wall or door was imported above.
		if (!_shapes.isEmpty() || !_doors.isEmpty())
			map.resetNegativeSpace();
		// The same Light objects are added to the map's list, not copies.
		map.getLights().addAll(_lights);

		return map;
	}

	/**
	 * Adds the knots as a shadow-casting region, its knots relative to the first one, which
	 * becomes the region's position. Fewer than two knots make no region.
	 */
	private static void addPolygon(DMMapModel map, List<Knot> knots, Polygon.Types type, boolean closed) {
		if (knots.size() < 2)
			return;

		Iterator<Knot> i = knots.iterator();
		Knot first = i.next();
		// The first knot's position becomes the region origin: knots (2,3),(5,3),(5,7) give a
		// region at (2,3) with knots (0,0),(3,0),(3,4).
		double x = first.X(), y = first.Y();

		Polygon p = Polygon.instance();
		p.setType(type);
		p.setShadow(true);
		p.translateTo(x, y);
		p.addKnot(0, 0, map);
		while (i.hasNext()) {
			Knot k = i.next();
			p.addKnot(k.X() - x, k.Y() - y, map);
		}
		// Doors arrive here with closed set to true and are closed into an outline; walls stay
		// open lines.
		if (closed)
			p.close();
		else
			p.applyOpen(map);
		p.calcBounds();
		p.calcNormals();
		// Bounds and normals are computed before the position is locked, and all imported regions
		// share the "Imported" group.
		p.setTranslationLock(true);
		p.setGroup("Imported");
		map.getFOWPolygons().add(p);
	}

	/**
	 * The imported line-of-sight walls by name; each is a line through its knots.
	 */
	public Map<String, LinkedList<Knot>> accessShapes() {
		// The live map is returned, so entries added here are what buildMap reads.
		return _shapes;
	}

	/**
	 * The imported doors by name; each is a closed outline.
	 */
	public Map<String, LinkedList<Knot>> accessDoors() {
		return _doors;
	}

	/**
	 * The live list is returned; buildMap adds its current contents to the map.
	 */
	public List<Light> accessLights() {
		return _lights;
	}

	public void setSize(Dimension dimension) {
		_size = dimension;
	}

	public Dimension getSize() {
		return _size;
	}
}
