/*
 * Node-typed AbstractNodeWrap for subclasses needing no narrower node type.
 */
package com.evrenix.jfx.node;

import javafx.scene.Node;

public abstract class SimpleNodeWrap extends AbstractNodeWrap<Node> {
}
