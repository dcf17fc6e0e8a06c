/*
 * Serializable holder of a name and a byte ability, set only by the constructor and read through
 * getters.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;

public class TouchAttack implements Serializable {
	private String _name;

	private byte _ability;

	public TouchAttack(String name, byte ability) {
		_name = name;
		_ability = ability;
	}

	public String getName() {
		return _name;
	}

	public byte getAbility() {
		return _ability;
	}

}
