package com.calsatro.d20.dm.console;

import com.calsatro.d20.common.console.Console_Abstract;

/**
 * A console of the Draw Tools gump, which changes the map itself (image layers, walls, tiles,
 * colors).
 */
public abstract class Console_Abstract_Draw extends Console_Abstract {
}
