package com.calsatro.d20.dm.console.creature;

import java.io.Serializable;
import java.util.Map;

public class EffectImpactHPDeltaDue implements Serializable  {
	/**
	 * -1 marks "no override", so assigning -1 leaves resolveDelta returning the base delta.
	 */
	private int _delta, _override = -1;
	
	public EffectImpactHPDeltaDue(int delta) {
		_delta = delta;
	}

	public boolean hasOverride() {
		return _override != -1;
	}
	
	public void assignOverride(int delta) {
		_override = delta;
	}
	
	public void clearOverride() {
		_override = -1;
	}

	public int resolveDelta() {
		if(hasOverride())
			return _override;
		else
			return _delta;
	}
	
	/**
	 * A UIN with no entry in the map resolves to 0, meaning no HP change is due.
	 */
	public static int resolveHPDeltaDue(Map dueMap, Long UIN) {
		EffectImpactHPDeltaDue due = (EffectImpactHPDeltaDue) dueMap.get(UIN);
		if(null == due)
			return 0;
		else
			return due.resolveDelta();
	}
}
