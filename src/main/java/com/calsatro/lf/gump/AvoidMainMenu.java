package com.calsatro.lf.gump;

/**
 * Marks a gump that gets no button of its own in the main menu.
 */
public interface AvoidMainMenu {
}
