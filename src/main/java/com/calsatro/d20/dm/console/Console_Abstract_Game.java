package com.calsatro.d20.dm.console;

import com.calsatro.d20.common.console.Console_Abstract;

/**
 * A console of the Game Tools gump (templates, markers, story, triggers, fog of war...).
 */
public abstract class Console_Abstract_Game extends Console_Abstract {
}
