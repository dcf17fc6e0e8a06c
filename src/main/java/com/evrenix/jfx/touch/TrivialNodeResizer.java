/*
 * Reuses the translator's drag handling, but instead of moving the node it hands each delta to the
 * listener, which applies the resize.
 */
package com.evrenix.jfx.touch;

import javafx.scene.Node;

public class TrivialNodeResizer<T extends Node> extends TrivialNodeTranslator<T>{
	
	private final Listener _listener;

	public TrivialNodeResizer(final T source, final Listener listener){
		super(source);
		_listener = listener;
	}
	
	@Override
	protected void apply(final T target, final double dX, final double dY) {
		_listener.applyDelta(dX, dY);
	}
	
	public static interface Listener{
		
		void applyDelta(final double dX, final double dY);
	}
}
