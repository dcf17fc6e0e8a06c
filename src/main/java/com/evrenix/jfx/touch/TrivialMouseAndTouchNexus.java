/*
 * Maps mouse and touch callbacks onto three pointer callbacks in scene coordinates, so subclasses
 * implement only pointerDown, pointerMove and pointerUp. Mouse presses, drags and releases forward
 * only for the primary button. Touch events forward the coordinates of the event's touch point.
 */
package com.evrenix.jfx.touch;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;

public abstract class TrivialMouseAndTouchNexus extends MouseAndTouchNexus implements MouseAndTouchNexusPointer{

    @Override
    public void onMouseMove(final MouseEvent me){
        //Plain mouse movement is ignored.
    }

    @Override
    public void onMousePress(final MouseEvent me){
    	// Other buttons, such as right-clicks, never reach the pointer callbacks.
    	if(me.getButton() == MouseButton.PRIMARY){
	        final double x = me.getSceneX();
	        final double y = me.getSceneY();
	        pointerDown(x, y, me);
    	}
    }
    
    @Override
    public void onMouseDrag(final MouseEvent me){
    	if(me.getButton() == MouseButton.PRIMARY){
	        final double x = me.getSceneX();
	        final double y = me.getSceneY();
	        pointerMove(x, y, me);
    	}
    }

    @Override
    public void onMouseRelease(final MouseEvent me){
    	if(me.getButton() == MouseButton.PRIMARY){
	        final double x = me.getSceneX();
	        final double y = me.getSceneY();
	        pointerUp(x, y, me);
    	}
    }
    
    @Override
    public void onTouchPress(final TouchEvent te){
        // Unlike the mouse handlers, touch handlers do no filtering, so every touch press, move
        // and release produces a pointer call.
        final double x = te.getTouchPoint().getSceneX();
        final double y = te.getTouchPoint().getSceneY();
        pointerDown(x, y, te);
    }

    @Override
    public void onTouchMove(final TouchEvent te){
        final double x = te.getTouchPoint().getSceneX();
        final double y = te.getTouchPoint().getSceneY();
        pointerMove(x, y, te);
    }

    @Override
    public void onTouchRelease(final TouchEvent te){
        final double x = te.getTouchPoint().getSceneX();
        final double y = te.getTouchPoint().getSceneY();
        pointerUp(x, y, te);
    }
}
