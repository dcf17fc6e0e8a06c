package com.evrenix.jfx.touch;

import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;

/**
 * Implementors of MultitouchNexus guarantee to guard for overflow of members conditions, ie "match starts with touch"
 */
public interface MultitouchNexus{
	
	/* Mouse */
	void onMouseMove(final MouseEvent me);
    void onMousePress(final MouseEvent me);
    /**
     * Drag covers motion while a button is held. Move covers motion with no button held.
     */
    void onMouseDrag(final MouseEvent me);
    void onMouseRelease(final MouseEvent me);
	
	/* Touch */
	void onTouchPress(final TouchEvent te);
    void onTouchMove(final TouchEvent te);
    void onTouchRelease(final TouchEvent te);
}
