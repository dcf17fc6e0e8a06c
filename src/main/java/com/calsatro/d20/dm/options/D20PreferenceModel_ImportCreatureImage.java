package com.calsatro.d20.dm.options;

import java.awt.Color;

/**
 * What the last imported creature image used (module, border and background colors, image
 * format), offered again for the next import. Stored in the preferences through its getter/setter
 * pairs.
 */
public class D20PreferenceModel_ImportCreatureImage {
	private String _module;
	private Color _colorBorder;
	private Color _colorBackground;
	private String _imageFormat;

	public D20PreferenceModel_ImportCreatureImage() {
		_module = "Imported";
		_colorBorder = Color.BLACK;
		_colorBackground = Color.WHITE;
		_imageFormat = "PNG";
	}

	public String getModule() {
		return _module;
	}

	public void setModule(String module) {
		_module = module;
	}

	public Color getColorBorder() {
		return _colorBorder;
	}

	public void setColorBorder(Color colorBorder) {
		_colorBorder = colorBorder;
	}

	public Color getColorBackground() {
		return _colorBackground;
	}

	public void setColorBackground(Color colorBackground) {
		_colorBackground = colorBackground;
	}

	public String getImageFormat() {
		return _imageFormat;
	}

	public void setImageFormat(String imageFormat) {
		_imageFormat = imageFormat;
	}
}
