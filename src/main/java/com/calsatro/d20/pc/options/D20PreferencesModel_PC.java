package com.calsatro.d20.pc.options;

import com.calsatro.d20.common.options.D20PreferencesModel;

/**
 * Model of preferences for the player's view
 * 
 */
public class D20PreferencesModel_PC extends D20PreferencesModel {

}
