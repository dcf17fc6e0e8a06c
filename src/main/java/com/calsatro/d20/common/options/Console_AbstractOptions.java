package com.calsatro.d20.common.options;

import com.calsatro.d20.common.console.Console_Abstract;

/**
 * Base of the options consoles of the game master and the player: tabs of option content shown in
 * the options gump.
 */
public abstract class Console_AbstractOptions extends Console_Abstract {
}
