package com.calsatro.d20.common.dice;

import java.io.Serializable;

public class CustomDice implements Serializable {
	private Dice _dice;

	private String[] _tags;

	/**
	 * Transient, so the name is not serialized; after deserialization it stays null until
	 * assignName is called.
	 */
	private transient String _name;
	public CustomDice(Dice Dice, String CustomName) {
		this._dice = Dice;
		this._tags = null;
		this._name = CustomName;
	}

	public void assignName(String str) {
		_name = str;
	}

	public String accessName() {
		return _name;
	}

	public void setDice(Dice dice) {
		_dice = dice;
	}

	public Dice getDice() {
		return _dice;
	}

	public String[] getTags() {
		return _tags;
	}

	public void setTags(String[] tags) {
		this._tags = tags;
	}

	public CustomDice(){

	}


	
}
