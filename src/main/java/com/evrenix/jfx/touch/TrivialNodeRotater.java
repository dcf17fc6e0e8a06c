/*
 * Rotates the node by 1.5 times each rotate gesture's angle and consumes the event. For example, a
 * 10 degree gesture adds 15 degrees.
 */
package com.evrenix.jfx.touch;

import javafx.scene.Node;
import javafx.scene.input.RotateEvent;

public class TrivialNodeRotater{

	private final Node _target;
	
	public TrivialNodeRotater(final Node target){
		_target = target;
		target.setOnRotate(this::rotate);
	}
	
	protected void rotate(final RotateEvent re){
		double angle = _target.getRotate() + re.getAngle()*1.5;
		_target.setRotate(angle);
		re.consume();
	}
}
