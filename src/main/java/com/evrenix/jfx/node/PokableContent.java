/*
 * Lets a holder's content be replaced with a given node on the FX thread.
 */
package com.evrenix.jfx.node;

import com.evrenix.jfx.thread.JFXThreadOnly;

import javafx.scene.Node;

public interface PokableContent<N extends Node> {
	@JFXThreadOnly
	void pokeContent(final N node);
}
