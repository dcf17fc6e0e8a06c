/*
 * Serializable bean of settings for a product teaser: an enabled flag, which parts to show (image,
 * number, watermark, list), a per-row count, dim and gap values, a background colour and a
 * watermark opacity. Each field starts from a default and is read and written only through its
 * plain getter and setter pair.
 */
package com.calsatro.d20.dm.product;

import java.awt.Color;
import java.io.Serializable;

public class ProductTeaserModel implements Serializable {
	
	/**
	 * Starts disabled, so the teaser is off until setEnabled(true) is called.
	 */
	private boolean _enabled = false;
	private boolean _showImage = true;
	private boolean _showNumber = false;
	private boolean _showWatermark = true;
	private boolean _showList = false;
	/**
	 * Default layout values are 5 per row, dim 100 and gap 4; the setters store any int, including
	 * zero or negatives, without checks.
	 */
	private int _perRow = 5;
	private int _dim = 100;
	private int _gap = 4;
	private Color _bg = Color.WHITE;
	/**
	 * Defaults to 0.5f; setWatermarkOpacity stores any float unclamped.
	 */
	private float _watermarkOpacity = 0.5f;

	public boolean isEnabled() {
		return _enabled;
	}
	public void setEnabled(boolean enabled) {
		this._enabled = enabled;
	}
	public boolean isShowImage() {
		return _showImage;
	}
	public void setShowImage(boolean showImage) {
		this._showImage = showImage;
	}
	
	public boolean isShowNumber() {
		return _showNumber;
	}
	public void setShowNumber(boolean showNumber) {
		this._showNumber = showNumber;
	}
	
	public boolean isShowWatermark() {
		return _showWatermark;
	}
	public void setShowWatermark(boolean showWatermark) {
		this._showWatermark = showWatermark;
	}
	
	public boolean isShowList()
	{
		return _showList;
	}
	public void setShowList(boolean showIist)
	{
		this._showList = showIist;
	}
	public int getPerRow() {
		return _perRow;
	}
	public void setPerRow(int perRow) {
		this._perRow = perRow;
	}
	public int getDim() {
		return _dim;
	}
	public void setDim(int dim) {
		this._dim = dim;
	}
	public int getGap() {
		return _gap;
	}
	public void setGap(int gap) {
		this._gap = gap;
	}
	public Color getBg() {
		return _bg;
	}
	public void setBg(Color bg) {
		this._bg = bg;
	}
	public float getWatermarkOpacity() {
		return _watermarkOpacity;
	}
	public void setWatermarkOpacity(float watermarkOpacity) {
		this._watermarkOpacity = watermarkOpacity;
	}
}
