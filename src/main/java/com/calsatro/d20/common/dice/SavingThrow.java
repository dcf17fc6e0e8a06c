/*
 * Serializable pair of a name and an integer modifier, set only by the constructor, with no
 * setters.
 */
package com.calsatro.d20.common.dice;

import java.io.Serializable;

public class SavingThrow implements Serializable {
	private String _name;

	private int _modifier;

	public SavingThrow(String name, int modifier) {
		_name = name;
		_modifier = modifier;
	}

	public final String getName() {
		return _name;
	}

	public final int getModifier() {
		return _modifier;
	}

}
