/*
 * Holds the settings for a new map: name, module, grid size in cells, grid, canvas and fog
 * colours, fog options, image filename and folder, pixels per cell, drag zoom and offset. The
 * constructor fills in defaults. glean copies a remembered definition and clears the per-map
 * values, so other choices carry over to the next map. buildMap turns the name, module, size,
 * colours and fog choice into a DMMapModel. The offset Point is copied on the way in and on the
 * way out, so no caller shares the stored instance.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

public final class CreateMapDefinition implements Serializable {
	/**
	 * Empty name shared by the field default and glean, so a gleaned copy starts unnamed exactly
	 * like a new definition.
	 */
	static final String INITIAL_MAP_NAME = "";

	private String _name = INITIAL_MAP_NAME;
	private String _module = "My Maps";

	private String _imageFilename;
	private String _imagePath;

	private int _unitsW, _unitsH;
	private Color _colorGrid, _colorCanvas, _colorFoW;
	private boolean _easyFoW;
	private boolean _applyEasy;

	private int _pixelsPerCell;

	private boolean _overridePath;

	private double _dragGridZoom;

	private Point _offset;

	public CreateMapDefinition() {
		_unitsW = 25;
		_unitsH = 25;

		_colorGrid = Color.DARK_GRAY;
		_colorCanvas = Color.LIGHT_GRAY;
		_colorFoW = Color.BLACK;
		_easyFoW = false;
		_applyEasy = false;

		_pixelsPerCell = 100;

		_imageFilename = "";
		_imagePath = "Imported";

		_overridePath = false;

		_dragGridZoom = 1.0d;

		_offset = new Point(0, 0);
	}

	public CreateMapDefinition deepClone() {
		return (CreateMapDefinition) ObjectLibrary.deepCloneUsingSerialization(this);
	}

	/**
	 * Works on the deepClone result, so the name, image filename and offset are reset on the copy
	 * while the original keeps them; colours, size, module, path and zoom carry over unchanged.
	 */
	static CreateMapDefinition glean(CreateMapDefinition original) {
		CreateMapDefinition gleaned = original.deepClone();
		gleaned._name = INITIAL_MAP_NAME;
		gleaned._imageFilename = "";
		gleaned._offset = new Point(0, 0);
		return gleaned;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getModule() {
		return _module;
	}

	public void setModule(String module) {
		this._module = module;
	}

	/**
	 * Returns a new Dimension on each call, so changing it does not alter the stored size;
	 * pokeDimension copies width and height back in.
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
		this._unitsW = unitsW;
	}

	public int getUnitsH() {
		return _unitsH;
	}

	public void setUnitsH(int unitsH) {
		this._unitsH = unitsH;
	}

	public Color getColorGrid() {
		return _colorGrid;
	}

	public void setColorGrid(Color colorGrid) {
		this._colorGrid = colorGrid;
	}

	public Color getColorCanvas() {
		return _colorCanvas;
	}

	public void setColorCanvas(Color colorCanvas) {
		this._colorCanvas = colorCanvas;
	}

	public Color getColorFoW() {
		return _colorFoW;
	}

	public void setColorFoW(Color colorFoW) {
		this._colorFoW = colorFoW;
	}

	public boolean isEasyFoW() {
		return _easyFoW;
	}

	public void setEasyFoW(boolean easyFoW) {
		this._easyFoW = easyFoW;
	}

	public boolean isApplyEasy() {
		return _applyEasy;
	}

	public void setApplyEasy(boolean applyEasy) {
		this._applyEasy = applyEasy;
	}

	public int getPixelsPerCell() {
		return _pixelsPerCell;
	}

	public void setPixelsPerCell(int pixelsPerCell) {
		this._pixelsPerCell = pixelsPerCell;
	}

	public String getImageFilename() {
		return _imageFilename;
	}

	public void setImageFilename(String imageFilename) {
		this._imageFilename = imageFilename;
	}

	public String getImagePath() {
		return _imagePath;
	}

	public void setImagePath(String path) {
		this._imagePath = path;
	}

	public boolean isOverridePath() {
		return _overridePath;
	}

	public void setOverridePath(boolean overridePath) {
		this._overridePath = overridePath;
	}

	/**
	 * Multiplies by the drag-grid zoom and truncates toward zero, for example 100 at 1.5 gives 150
	 * and 33 at 0.5 gives 16.
	 */
	public int zoom(int value) {
		return (int) (value * _dragGridZoom);
	}

	public double getDragGridZoom() {
		return _dragGridZoom;
	}

	public void setDragGridZoom(double dragGridZoom) {
		this._dragGridZoom = dragGridZoom;
	}

	/**
	 * Both accessors copy the Point, so a caller moving its own Point leaves the stored offset
	 * unchanged; setOffset(null) throws NullPointerException from the Point copy constructor.
	 */
	public Point getOffset() {
		return new Point(_offset);
	}

	public void setOffset(Point offset) {
		this._offset = new Point(offset);
	}

	/**
	 * Uses only name, module, size, colours and the two fog flags; image, pixels per cell, zoom
	 * and offset are not read here. applyEasy matters only when easyFoW is set.
	 */
	DMMapModel buildMap() {
		DMMapModel map = new DMMapModel(_name, _module, peekDimension());
		map.setGridColor(_colorGrid);
		map.setCanvasColor(_colorCanvas);
		map.setMaskColor(_colorFoW);
		if (_easyFoW) {
			map.establishEasyFOW(_applyEasy);
		}
		return map;
	}

}
