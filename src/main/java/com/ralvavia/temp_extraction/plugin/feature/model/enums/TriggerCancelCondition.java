package com.ralvavia.temp_extraction.plugin.feature.model.enums;

/**
 * Condition that removes a target from an effect. The template conditions fire when the creature
 * enters or leaves the feature's map template.
 */
public enum TriggerCancelCondition {
	None("None", null),
	OnExit("On Exit", FeatureEffectTrigger.OnExit),
	OnEnter("On Enter", FeatureEffectTrigger.OnEnter);

	private String name;
	private FeatureEffectTrigger trigger;

	TriggerCancelCondition(String name, FeatureEffectTrigger trigger) {
		this.name = name;
		this.trigger = trigger;
	}

	public String getName() {
		return name;
	}

	public boolean isTemplateTriggered() {
		return trigger != null;
	}

	/**
	 * The template trigger that fulfils this condition; null for None.
	 */
	public FeatureEffectTrigger toTrigger() {
		return trigger;
	}

	/**
	 * Matches the display name; null when nothing matches.
	 */
	public static TriggerCancelCondition getEnum(String name) {
		for (TriggerCancelCondition condition : TriggerCancelCondition.values()) {
			if (condition.getName().equals(name)) {
				return condition;
			}
		}
		return null;
	}
}
