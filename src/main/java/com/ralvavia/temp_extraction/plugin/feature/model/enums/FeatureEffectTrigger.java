package com.ralvavia.temp_extraction.plugin.feature.model.enums;

import java.util.ArrayList;
import java.util.List;

public enum FeatureEffectTrigger {
	None("None"),
	OnTarget("On Target"),
	OnCaster("On Caster"),
	OnStay("On Stay"),
	OnExit("On Exit"),
	OnEnter("On Enter"),
	OnCancel("On Cancel");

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
	 * Names of the cancel conditions that fit the trigger. Enter and exit are only known for
	 * effects bound to a map template; an OnCancel effect cannot be cancelled again.
	 */
	public static List<String> compatibleCancelConditions(FeatureEffectTrigger trigger) {
		List<String> vals = new ArrayList<>();
		vals.add(TriggerCancelCondition.None.getName());
		if (trigger == null || trigger == OnCancel) {
			return vals;
		}
		if (trigger == OnExit) {
			vals.add(TriggerCancelCondition.OnEnter.getName());
		} else {
			vals.add(TriggerCancelCondition.OnExit.getName());
			if (trigger == None) {
				vals.add(TriggerCancelCondition.OnEnter.getName());
			}
		}
		return vals;
	}

	/**
	 * Names of the delays that fit the trigger. Only triggers that fire on turns and rounds can be
	 * delayed; persistent, enter and exit effects run at once.
	 */
	public static List<String> compatibleDelayTypes(FeatureEffectTrigger trigger) {
		List<String> vals = new ArrayList<>();
		if (trigger == OnTarget || trigger == OnCaster || trigger == OnStay || trigger == OnCancel) {
			return TriggerDelayType.listValues();
		}
		vals.add(TriggerDelayType.NONE.getName());
		return vals;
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
