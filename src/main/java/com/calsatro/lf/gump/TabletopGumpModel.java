/*
 * Holds a rectangle of bounds and an active flag, which starts false; getters and setters expose
 * both with no checks.
 */
package com.calsatro.lf.gump;

import java.awt.Rectangle;

public class TabletopGumpModel {

	private Rectangle _bounds;
	private boolean _active;

	@Deprecated
	public TabletopGumpModel() {

	}

	public boolean isActive() {
		return this._active;
	}

	public void setActive(boolean active) {
		this._active = active;
	}

	public TabletopGumpModel(Rectangle initialBounds) {
		// Copies the given rectangle so later edits by the caller do not change it, whereas
		// setBounds and getBounds pass the same reference through.
		this._bounds = new Rectangle(initialBounds);
		this._active = false;
	}

	public Rectangle getBounds() {
		return this._bounds;
	}

	public void setBounds(Rectangle bounds) {
		this._bounds = bounds;
	}

}
