/*
 * Region whose child list is public, so callers add and remove nodes directly; the varargs
 * constructor fills it.
 */
package com.evrenix.jfx.node;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * Makes children explicitly public.
 * 
 */
public class EasyRegion extends Region {
	public EasyRegion() {
	}

	public EasyRegion(final Node... children) {
		super.getChildren().addAll(children);
	}

	@Override
	public final ObservableList<Node> getChildren() {
		return super.getChildren();
	}
}
