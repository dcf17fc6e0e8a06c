/*
 * Lists whether an effect uses the primary save, the secondary save, both saves, an attack, or
 * none, each with a display name. listValues gives the names in declaration order, and getEnum
 * maps a name back, returning null when no name matches exactly.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.enums;

import java.util.ArrayList;
import java.util.List;

public enum FeatureEffectUseSave {
	None("None"),
	Primary("Primary"),
	Secondary("Secondary"),
	Both("Both"),
	Attack("Attack"),;


	private String name;

	FeatureEffectUseSave(String name) {
		this.name = name;
	}

	public static List<String> listValues() {
		List<String> vals = new ArrayList<>();

		for (FeatureEffectUseSave action : FeatureEffectUseSave.values()) {
			vals.add(action.getName());
		}
		return vals;
	}

	public static FeatureEffectUseSave getEnum(String name) {
		for (FeatureEffectUseSave action : FeatureEffectUseSave.values()) {
			if (action.getName().equals(name)) {
				return action;
			}
		}
		//not found
		return null;
	}

	public String getName() {
		return name;
	}


}
