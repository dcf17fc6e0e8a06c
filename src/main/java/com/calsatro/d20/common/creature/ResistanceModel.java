/*
 * Holds one damage response as an immunity flag, a vulnerability flag and an integer resistance,
 * starting false, false and 0; the setters change each independently, with no check between them.
 */
package com.calsatro.d20.common.creature;

import java.io.Serializable;

public class ResistanceModel
implements Serializable {
	
	private boolean _immunity, _vulnerability;
	private int _resistance;
	
	public ResistanceModel() {
		_immunity = false;
		_vulnerability = false;
		_resistance = 0;
	}
	
	public boolean isImmunity() {
		return _immunity;
	}
	
	public int getResistance() {
		return _resistance;
	}
	
	public boolean isVulnerability() {
		return _vulnerability;
	}
	
	public void setImmunity(boolean immunity) {
		_immunity = immunity;
	}
	
	public void setResistance(int resistance) {
		_resistance = resistance;
	}
	
	public void setVulnerability(boolean vulnerability) {
		_vulnerability = vulnerability;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two models are equal only when all three fields match; any non-ResistanceModel,
		// including null, is unequal.
		if( o instanceof ResistanceModel ) {
			ResistanceModel other = (ResistanceModel)o;
			return
				_immunity == other._immunity &&
				_vulnerability == other._vulnerability &&
				_resistance == other._resistance;
		}
		return false;
	}
	
}
