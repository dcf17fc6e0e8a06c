/*
 * Holds the hit-point change one effect impact is due to apply. A set override replaces the base
 * amount until it is cleared. A static helper looks up the amount due for a key in a map of these
 * entries.
 */
package com.calsatro.d20.dm.console.creature;

import java.io.Serializable;
import java.util.Map;

public class EffectImpactHPDeltaDue implements Serializable  {
	/**
	 * null marks "no override", so any assigned amount, -1 included, is what resolveDelta returns.
	 */
	private int _delta;
	private Integer _override;
	
	public EffectImpactHPDeltaDue(int delta) {
		_delta = delta;
	}

	public boolean hasOverride() {
		return _override != null;
	}
	
	public void assignOverride(int delta) {
		_override = delta;
	}
	
	public void clearOverride() {
		_override = null;
	}

	public int resolveDelta() {
		if(hasOverride())
			return _override;
		else
			return _delta;
	}
	
	/**
	 * Returns 0 when the map has no entry for UIN or maps it to null. A value of any other type
	 * throws ClassCastException.
	 */
	public static int resolveHPDeltaDue(Map dueMap, Long UIN) {
		EffectImpactHPDeltaDue due = (EffectImpactHPDeltaDue) dueMap.get(UIN);
		if(null == due)
			return 0;
		else
			return due.resolveDelta();
	}
}
