package com.ralvavia.temp_extraction.plugin.feature.model.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether an effect's dice are rolled once for the whole feature or again each time it applies.
 */
public enum DiceRollSettings {
	ROLL_ONCE("Roll Once"),
	ROLL_EACH_TIME("Roll Each Time");

	private String name;

	DiceRollSettings(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static List<String> listValues() {
		List<String> vals = new ArrayList<>();
		for (DiceRollSettings setting : DiceRollSettings.values()) {
			vals.add(setting.getName());
		}
		return vals;
	}
}
