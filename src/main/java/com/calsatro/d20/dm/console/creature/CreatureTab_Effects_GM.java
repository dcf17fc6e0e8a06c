package com.calsatro.d20.dm.console.creature;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.calsatro.d20.common.console.creature.CreatureTab_Effects;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.lorbenix.common.logging.LoggingManager;


/**
 * The GM's effects tab: statuses, effects and applied features can each be cancelled on this
 * creature alone. The static forms do the same for other views of the GM (the active effects
 * gump).
 */
public class CreatureTab_Effects_GM extends CreatureTab_Effects {
	private final DM _dm;

	public CreatureTab_Effects_GM(DM dm) {
		_dm = dm;
	}

	@Override
	protected boolean allowCancel() {
		return true;
	}

	/**
	 * The creature in the game; the tab may show the console's working copy of it.
	 */
	private CreatureInPlay accessMob() {
		return (CreatureInPlay) _dm.accessCreature(accessCreature().getUIN());
	}

	private void recognizeCancelled() {
		refresh();
		_dm.accessMapView().repaint();
		_dm.accessChannels().sendCreature(accessMob());
	}

	@Override
	protected void cancelEffect(GenericEffectModel effect) {
		cancelEffect(_dm, accessMob(), effect);
		recognizeCancelled();
	}

	@Override
	protected void cancelAppliedFeatureEffect(AppliedFeatureBehavior behavior) {
		cancelAppliedFeatureEffect(_dm, accessMob(), behavior);
		recognizeCancelled();
	}

	@Override
	protected void cancelStatus(String status) {
		CreatureInPlay mob = accessMob();
		mob.removeStatus(status);
		LoggingManager.info(CreatureTab_Effects_GM.class, "Status " + status + " cancelled on " + mob);
		_dm.accessGameNative().notifyPopulationChanged();
		recognizeCancelled();
	}

	/**
	 * Takes the effect off this creature; once no creature carries it any more, it is cancelled in
	 * the game.
	 */
	public static void cancelEffect(DM dm, CreatureInPlay mob, GenericEffectModel model) {
		EffectInPlay effect = (EffectInPlay) model;
		EffectInPlay removed = mob.removeEffectIfPresent(effect);
		if (null != removed)
			LoggingManager.info(CreatureTab_Effects_GM.class, "Effect: " + removed.logString() + " loses target: " + mob);

		GameModel game = dm.accessGameNative();
		boolean carried = false;
		for (AbstractCreatureInPlay creature : game.getAllCreatures())
			if (((CreatureInPlay) creature).hasEffects() && ((CreatureInPlay) creature).getEffects().contains(effect)) {
				carried = true;
				break;
			}

		if (carried)
			game.notifyPopulationChanged();
		else
			game.cancelEffect(effect);
	}

	/**
	 * Takes the feature effect's targeting off this creature and recalculates the creature without
	 * it.
	 */
	public static void cancelFeatureEffectInProgressFromCreature(DM dm, CreatureInPlay mob, FeatureEffectInProgress effectInProgress) {
		if (effectInProgress.removeTarget(mob))
			LoggingManager.info(CreatureTab_Effects_GM.class, "Feature effect " + effectInProgress.getEffect() + " loses target: " + mob);
		dm.accessFeatureBehaviorManager().forceCreatureRecalculation(mob);
		dm.accessGameNative().notifyPopulationChanged();
	}

	/**
	 * Cancels the applied feature on this creature only (its cancel triggers run for this
	 * creature only).
	 */
	public static void cancelAppliedFeatureEffect(DM dm, CreatureInPlay mob, AppliedFeatureBehavior behavior) {
		dm.accessAppliedFeatureBehaviorManager().cancelAppliedFeatureEffect(behavior, mob);
		LoggingManager.info(CreatureTab_Effects_GM.class, "Feature: " + behavior.logString() + " loses target: " + mob);
		dm.accessGameNative().notifyPopulationChanged();
	}
}
