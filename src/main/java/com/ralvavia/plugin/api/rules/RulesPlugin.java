package com.ralvavia.plugin.api.rules;

/**
 * Supplies the rules of a game system: its name and the class that holds its rule constants and
 * rule methods, read by reflection.
 */
public interface RulesPlugin {

	String getGameSystemName();

	Class<?> getRulesClass();
}
