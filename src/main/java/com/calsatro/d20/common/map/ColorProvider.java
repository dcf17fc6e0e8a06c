package com.calsatro.d20.common.map;

import com.calsatro.d20.common.geometry.Polygon;

import java.awt.Color;

/**
 * Picks the color a polygon is painted with; <code>null</code> means not painted.
 */
@FunctionalInterface
public interface ColorProvider
{
	Color apply( Polygon polygon );
}
