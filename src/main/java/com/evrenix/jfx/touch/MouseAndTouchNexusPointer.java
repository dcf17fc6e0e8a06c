package com.evrenix.jfx.touch;

import javafx.scene.input.InputEvent;

/**
 * Developers can implement this to avoid the need to fork for both mouse and touch events.
 * Standard overflow procedures need to be accounted for by the implementation.
 */
public interface MouseAndTouchNexusPointer{
	
	/**
	 * Indicates a touch point was provided
	 */
	void pointerDown(final double x, final double y, final InputEvent inputEvent);
	
	/**
	 * Indicates a touch point was moved
	 */
	void pointerMove(final double x, final double y, final InputEvent inputEvent);
	
	/**
	 * Indicates a touch point was released.
	 */
	void pointerUp(final double x, final double y, final InputEvent inputEvent);
}
