package com.ralvavia.temp_extraction.plugin.feature.model.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * How a multiplied effect is applied: its value multiplied by the count, or the effect repeated
 * that many times.
 */
public enum MultApplyType {
	Multiply("Multiply"),
	Repeat("Repeat");

	private String name;

	MultApplyType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static MultApplyType getEnum(String name) {
		for (MultApplyType type : MultApplyType.values()) {
			if (type.getName().equals(name)) {
				return type;
			}
		}
		return null;
	}

	public static List<String> listValues() {
		List<String> vals = new ArrayList<>();
		for (MultApplyType type : MultApplyType.values()) {
			vals.add(type.getName());
		}
		return vals;
	}
}
