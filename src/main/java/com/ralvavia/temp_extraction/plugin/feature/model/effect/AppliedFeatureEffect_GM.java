/*
 * Applied effect that keeps its own serialization deep copy of the feature in progress and counts
 * down its rounds. It can fire change listeners through its Changeling superclass. A numeric UIN
 * alone decides equality and hashing, so two effects built from the same feature in progress stay
 * distinct.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.jadvanced.event.Changeling;

import java.util.Arrays;
import java.util.List;

public class AppliedFeatureEffect_GM
		extends Changeling implements AppliedFeatureEffect {
	public static final long UNASSIGNED_UID = -1L;

	public AppliedFeatureEffect_GM(FeatureBehaviorInProgress inProgress) {
		// Takes the next value from createUIN, so every effect built this way gets its own
		// identity.
		this(createUIN(), inProgress);
	}

	/**
	 * The Long is unboxed into a long field, so passing null throws NullPointerException.
	 */
	public AppliedFeatureEffect_GM(Long UIN, FeatureBehaviorInProgress inProgress) {
		this.UIN = UIN;
		this.visibilityMask = DM.MASK_NONE;
		// The clone means later changes to the caller's object do not reach this effect;
		// AppliedFeatureEffect_PC keeps the caller's object instead.
		this.inProgress = ((FeatureBehaviorInProgress) ObjectLibrary.deepCloneUsingSerialization(inProgress));


		// Instant usages start at 0 rounds and so are expired at once. Any other usage takes
		// accessDurationInRounds, which gives Integer.MAX_VALUE (UNLIMITED) for the infinite mode
		// and -1 for NO_DURATION.
		if (! inProgress.getBehavior().getFeatureUsage().isInstant()) {
			this.roundrRemaining = inProgress.getBehavior().getFeatureUsage().accessDurationInRounds();
		} else {
			this.roundrRemaining = 0;
		}


	}

	private static long lastUIN;

	/**
	 * UIN is the current time in milliseconds, raised past the last one issued so each is distinct,
	 * and equals and hashCode look at nothing else.
	 */
	private static synchronized long createUIN() {
		lastUIN = Math.max(lastUIN + 1, System.currentTimeMillis());
		return lastUIN;
	}

	private long UIN;
	private int visibilityMask;
	private int roundrRemaining;
	private FeatureBehaviorInProgress inProgress;

	public FeatureBehaviorInProgress getFeatureBehaviorInProgress() {
		return this.inProgress;
	}

	/**
	 * Arrays.asList wraps the target array in a fixed-size list backed by that array, so adding to
	 * or removing from the result throws.
	 */
	public List<AbstractCreatureInPlay> getTargets(AbstractApp context) {
		return Arrays.asList(this.inProgress.getTargets().accessTargets(context));
	}

	public int getRoundsRemaining() {
		return this.roundrRemaining;
	}

	public void setRoundsRemaining(int rounds) {
		this.roundrRemaining = rounds;
	}

	/**
	 * setRoundsRemaining does not notify anyone, so callers use this after changing the count to
	 * fire the listeners.
	 */
	public void notifyEffectChangeListeners() {
		notifyChangeListeners();
	}

	public boolean isUnlimited() {
		return getRoundsRemaining() == UNLIMITED;
	}

	public String formatDetail(AbstractApp context) {
		return "FORMAT DETAIL STRING";
	}

	public boolean isExpired() {
		return getRoundsRemaining() <= 0;
	}

	public String logString() {
		return super.toString() + " #" + Long.toString(this.UIN);
	}

	public String getName() {
		return this.inProgress.getName();
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AppliedFeatureEffect_GM))
			return false;
		AppliedFeatureEffect_GM that = (AppliedFeatureEffect_GM) o;
		return this.UIN == that.UIN;
	}

	public int hashCode() {
		// Folds the high 32 bits into the low 32, because >>> binds tighter than ^. For example,
		// UIN 0x100000005 becomes 0x100000005 ^ 0x1 = 0x100000004, and the int cast keeps 4.
		return (int) (this.UIN ^ this.UIN >>> 32L);
	}
}
