package com.calsatro.d20.dm.creature.merge.data;

/**
 * Holds an ability score and its modifier. Equality compares only the score.
 */
final class AbilityBundle {
	final byte _val, _base, _mod;

	AbilityBundle(byte val, byte base, byte mod) {
		_val = val;
		_base = base;
		_mod = mod;
	}

	/**
	 * Don't use everything, only value defines an Ability
	 */
	@Override
	public boolean equals(Object o) {
		return this._val == ((AbilityBundle) o)._val;
	}
}
