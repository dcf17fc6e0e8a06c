/*
 * Describes a serializable creature that can be matched, listing its name, id, image, template,
 * effects and applied features, text for tooltips and the console, and whether it can take a given
 * action.
 */
package com.calsatro.d20.common.creature;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureEffect;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.util.Matchable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface GenericCreatureModel extends Matchable, Serializable {
	/**
	 * NaN never equals itself, so test for it with Double.isNaN rather than ==.
	 */
	public static final double DAMAGE_RATIO_UNKNOWN = Double.NaN;

	String getName();

	/**
	 * Narrows the id method inherited from Matchable, so matching relies on this value.
	 */
	@Override
	long getUIN();

	short getImageID();

	CreatureTemplate getTemplate();

	ArrayList<? extends GenericEffectModel> getEffects();
	/**
	 * Effects that came from applied features, listed apart from getEffects.
	 */
	List<AppliedFeatureEffect> getAppliedFeatureEffectList();

	/**
	 * The feature behaviors applied to the creature.
	 */
	List<AppliedFeatureBehavior> getAppliedFeatureBehaviorList();

	boolean hasEffects();

	String declareTooltip(AbstractApp app);

	String declareConsole(AbstractApp app);

	boolean isActionable(String action);
}
