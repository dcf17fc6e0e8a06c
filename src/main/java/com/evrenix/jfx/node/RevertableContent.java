/*
 * Adds revertContent to replaceable content holders accepting any Node.
 */
package com.evrenix.jfx.node;

import com.evrenix.jfx.thread.JFXThreadOnly;

import javafx.scene.Node;

public interface RevertableContent extends PokableContent<Node> {
	@JFXThreadOnly
	void revertContent();
}
