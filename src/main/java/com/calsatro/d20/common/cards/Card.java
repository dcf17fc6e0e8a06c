/*
 * Holds one card's face, suit and numeric value, all set once in the constructor and never
 * changed, as a Serializable value object.
 */
package com.calsatro.d20.common.cards;

import java.io.Serializable;

/**
 * One playing card, for example the Three of Diamonds with value 3.
 */
public class Card implements Serializable {
	private final String _face;
	private final String _suit;
	private final int _value;

	public Card(String face, String suit, int value) {
		this._face = face;
		this._suit = suit;
		this._value = value;
	}

	public String getFace() { return this._face; }

	public String getSuit() { return this._suit; }

	public int getValue() { return this._value; }

	@Override
	public String toString() {
		// Only the face and suit appear, so the numeric value never shows in the text.
		return this._face + " of " + this._suit;
	}
}
