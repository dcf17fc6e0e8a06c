/*
 * Callback that positions a node; FixedSizeParent calls it after laying out its children.
 */
package com.evrenix.jfx.node;

import javafx.scene.Node;

public interface NodePlacer {
    void placeNode(final Node node);
}
