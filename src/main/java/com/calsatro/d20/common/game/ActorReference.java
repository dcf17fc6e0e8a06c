package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Color;
import java.awt.Image;

/**
 * Whatever takes part in an action (a creature, an item, a marker...), described for display.
 * Any of the values may be null when the actor has none.
 */
public interface ActorReference
{
	String defineName();

	Image defineImage(ImageProvider imgProvider);

	Color defineColor();

	String defineTooltip(AbstractApp app);
}
