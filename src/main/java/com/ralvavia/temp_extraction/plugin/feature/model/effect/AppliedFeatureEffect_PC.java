/*
 * Applied effect that holds the caller's feature in progress by reference rather than a copy, and
 * counts down rounds the same way the other implementation does. It does not override equals, so
 * two instances are equal only when they are the same object. A static helper builds an HTML
 * tooltip for any AppliedFeatureEffect.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.lf.HTMLTooltip;

import java.util.List;

public class AppliedFeatureEffect_PC implements AppliedFeatureEffect {

	private int roundsRemaining;

	/**
	 * Keeps the caller's object without copying it. Instant usages start at 0 rounds, so they are
	 * expired at once; others take the Rules-converted accessDurationInRounds.
	 */
	public AppliedFeatureEffect_PC(FeatureBehaviorInProgress inProgress) {
		this.inProgress = inProgress;
		FeatureUsage usage = inProgress.getBehavior().getFeatureUsage();
		roundsRemaining = usage.isInstant() ? 0 : usage.accessDurationInRounds();
	}

	private FeatureBehaviorInProgress inProgress;

	/**
	 * Works on the interface alone: the feature's name in bold, a line break, then the rounds
	 * text. Passing isUnlimited along with the count lets D20LF word an unlimited effect instead
	 * of printing 2147483647.
	 */
	public static String formatHTMLTooltip(AbstractApp context, AppliedFeatureEffect effect) {
		HTMLTooltip ttip = new HTMLTooltip();

		ttip.bold(effect.getFeatureBehaviorInProgress().getName());
		ttip.br();
		ttip.append(D20LF.formatRoundsRemainingLonghand(effect.isUnlimited(), effect.getRoundsRemaining()));

		return ttip.conclude();
	}

	@Override
	public FeatureBehaviorInProgress getFeatureBehaviorInProgress() {
		return this.inProgress;
	}

	@Override
	public List<AbstractCreatureInPlay> getTargets(AbstractApp context) {
		return null;
	}

	@Override
	public int getRoundsRemaining() {
		return roundsRemaining;
	}

	@Override
	public void setRoundsRemaining(int n) {
		this.roundsRemaining = n;
	}

	@Override
	public boolean isUnlimited() {
		// The same test as AppliedFeatureEffect.UNLIMITED. accessDurationInRounds returns this
		// value for the infinite duration mode.
		return getRoundsRemaining() == Integer.MAX_VALUE;
	}

	@Override
	public String formatDetail(AbstractApp context) {
		return "FORMAT PC";
	}

	@Override
	public String logString() {
		return "";
	}

	@Override
	public boolean isExpired() {
		// Zero or fewer rounds counts as expired, so instant usages (0) and NO_DURATION (-1) are
		// both expired as soon as they are built.
		return getRoundsRemaining() <= 0;
	}

	@Override
	public String getName() {
		return this.inProgress.getName();
	}
}
