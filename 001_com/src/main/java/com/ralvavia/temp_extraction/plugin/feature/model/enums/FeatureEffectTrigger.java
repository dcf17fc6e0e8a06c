package com.ralvavia.temp_extraction.plugin.feature.model.enums;

import java.util.ArrayList;
import java.util.List;

public enum FeatureEffectTrigger {
	None("None"),
	OnTarget("On Target"),
	OnCaster("On Caster"),
	OnStay("On Stay"),
	OnExit("On Exit"),
	OnEnter("On Enter");

	private String name;

	FeatureEffectTrigger(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches the display name (e.g. "On Target"), not the constant name. Returns null when
	 * nothing matches, including for null input.
	 */
	public static FeatureEffectTrigger getEnum(String name) {
		for (FeatureEffectTrigger action : FeatureEffectTrigger.values()) {
			if (action.getName().equals(name)) {
				return action;
			}
		}
		//not found
		return null;
	}

	/**
	 * Display names in declaration order, None first.
	 */
	public static List<String> listValues() {
		List<String> vals = new ArrayList<>();

		for (FeatureEffectTrigger action : FeatureEffectTrigger.values()) {
			vals.add(action.getName());
		}
		return vals;
	}
}
