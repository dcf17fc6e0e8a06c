/*
 * Serializable, unchanging pair of a byte id and an integer modifier, both set once by the
 * constructor.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;

public class AbilityRoll implements Serializable {
	private final byte _id;

	private final int _modifier;

	public AbilityRoll(byte id, int modifier) {
		this._id = id;
		this._modifier = modifier;
	}

	public byte getId() {
		return _id;
	}

	public final int getModifier() {
		return _modifier;
	}

}
