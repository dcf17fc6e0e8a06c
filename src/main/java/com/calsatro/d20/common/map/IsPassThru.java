package com.calsatro.d20.common.map;

/**
 * Marks a component that lets the map beneath it stay reachable, e.g. for auto-scrolling.
 */
public interface IsPassThru
{
}
