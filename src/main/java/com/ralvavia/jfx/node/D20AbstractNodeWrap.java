package com.ralvavia.jfx.node;

import com.evrenix.jfx.node.AbstractNodeWrap;
import com.calsatro.d20.JFXLAF;

import java.net.URL;
import java.util.List;

import javafx.scene.Node;

/**
 * Node wrap whose Swing wrapper scene carries the application's JavaFX style sheets.
 */
public abstract class D20AbstractNodeWrap<N extends Node> extends AbstractNodeWrap<N>
{
	@Override
	protected List<URL> peekCSS()
	{
		return JFXLAF.peekCSS();
	}
}
