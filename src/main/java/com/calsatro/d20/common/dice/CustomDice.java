package com.calsatro.d20.common.dice;

import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;

import java.io.Serializable;

public class CustomDice implements Serializable {
	private Dice _dice;

	private String[] _tags;

	/**
	 * A roll given as a formula instead of fixed dice; null when the dice are fixed.
	 */
	private ValueOrExpression _expression;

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

	/**
	 * A custom roll worked out from a formula (for example one naming creature values) each time
	 * it is rolled; it has no fixed dice.
	 */
	public CustomDice(ValueOrExpression expression, String customName) {
		this._dice = null;
		this._expression = expression;
		this._tags = null;
		this._name = customName;
	}

	public ValueOrExpression getExpression() {
		return _expression;
	}

	public void setExpression(ValueOrExpression expression) {
		_expression = expression;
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
