package com.calsatro.d20.common.creature.model;

import com.calsatro.d20.common.Rules;

import java.io.Serializable;

/**
 * The game system a creature was made for, by name.
 */
public class RuleSystem implements Serializable {
	private static final long serialVersionUID = 2265473021981472409L;

	private String _name = Rules.DEFAULT;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}
}
