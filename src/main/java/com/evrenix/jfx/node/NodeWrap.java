package com.evrenix.jfx.node;

import com.evrenix.jfx.thread.JFXThreadOnly;

import javafx.scene.Node;

/**
 * AbstractNodeWrap builds the node lazily and returns the same instance afterwards.
 */
public interface NodeWrap<N extends Node> {
	@JFXThreadOnly
	N peekNode(); // Must be called on JavaFX Thread
}
