package com.calsatro.d20.dm.options;

import java.awt.Color;

/**
 * What the last map created from an image used (module, image format, colors, pixels per square,
 * easy fog of war), offered again for the next one. Stored in the preferences through its
 * getter/setter pairs.
 */
public class D20PreferenceModel_CreateMap {
	private String _module;
	private String _imageFormat;
	private Color _colorGrid;
	private Color _colorCanvas;
	private Color _colorMask;
	private int _pixelsPerSquare;
	private boolean _easyFoW;

	public D20PreferenceModel_CreateMap() {
		_module = "My Maps";
		_imageFormat = "JPG";
		_colorGrid = Color.WHITE;
		_colorCanvas = Color.BLACK;
		_colorMask = Color.BLACK;
		_pixelsPerSquare = 50;
		_easyFoW = false;
	}

	public String getModule() {
		return _module;
	}

	public void setModule(String module) {
		_module = module;
	}

	public String getImageFormat() {
		return _imageFormat;
	}

	public void setImageFormat(String imageFormat) {
		_imageFormat = imageFormat;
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

	public Color getColorMask() {
		return _colorMask;
	}

	public void setColorMask(Color colorMask) {
		_colorMask = colorMask;
	}

	public int getPixelsPerSquare() {
		return _pixelsPerSquare;
	}

	public void setPixelsPerSquare(int pixelsPerSquare) {
		_pixelsPerSquare = pixelsPerSquare;
	}

	public boolean isEasyFoW() {
		return _easyFoW;
	}

	public void setEasyFoW(boolean easyFoW) {
		_easyFoW = easyFoW;
	}
}
