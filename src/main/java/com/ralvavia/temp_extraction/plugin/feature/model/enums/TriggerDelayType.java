package com.ralvavia.temp_extraction.plugin.feature.model.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * When a triggered effect runs: at once (NONE) or queued until the start or end of the next turn
 * or round.
 */
public enum TriggerDelayType {
	NONE("None"),
	TURN_START("Turn Start"),
	TURN_END("Turn End"),
	ROUND_START("Round Start"),
	ROUND_END("Round End");

	private String name;

	TriggerDelayType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches the display name; null when nothing matches.
	 */
	public static TriggerDelayType getEnum(String name) {
		for (TriggerDelayType type : TriggerDelayType.values()) {
			if (type.getName().equals(name)) {
				return type;
			}
		}
		return null;
	}

	public static List<String> listValues() {
		List<String> vals = new ArrayList<>();
		for (TriggerDelayType type : TriggerDelayType.values()) {
			vals.add(type.getName());
		}
		return vals;
	}
}
