package com.calsatro.lf.ui;

import java.awt.Cursor;

/**
 * A value that names the cursor to show while the mouse is over it.
 */
public interface CursorProvider {

	Cursor provideCursor();
}
