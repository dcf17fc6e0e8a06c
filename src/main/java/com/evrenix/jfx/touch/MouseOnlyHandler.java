/*
 * Forwards only mouse events that JavaFX did not synthesize from touch, so touch input isn't
 * handled twice.
 */
package com.evrenix.jfx.touch;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public abstract class MouseOnlyHandler implements EventHandler<MouseEvent>{

	@Override
	public final void handle(MouseEvent me) {
		if(!me.isSynthesized()){
			handleMouse(me);
		}
	}
	
	public abstract void handleMouse(MouseEvent me);
}
