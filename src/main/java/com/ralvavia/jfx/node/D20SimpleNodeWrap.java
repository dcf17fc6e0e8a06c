package com.ralvavia.jfx.node;

import javafx.scene.Node;

/**
 * D20 node wrap fixed to plain Node, so subclasses need no type argument.
 */
public abstract class D20SimpleNodeWrap extends D20AbstractNodeWrap<Node>
{
}
