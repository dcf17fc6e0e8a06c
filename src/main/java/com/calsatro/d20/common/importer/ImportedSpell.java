/*
 * Holds one imported spell's name, level and remaining casts as a mutable serializable value, and
 * maps spell arrays to name arrays.
 */
package com.calsatro.d20.common.importer;

import java.io.Serializable;

public class ImportedSpell implements Serializable {
	private String _name;
	private int _level;
	private int _castsLeft;

	public ImportedSpell(String name, int level, int castsLeft) {
		_name = name;
		_level = level;
		_castsLeft = castsLeft;
	}

	public int getCastsLeft() {
		return _castsLeft;
	}

	public int getLevel() {
		return _level;
	}

	public String getName() {
		return _name;
	}

	public void setCastsLeft(int castsLeft) {
		_castsLeft = castsLeft;
	}

	public void setLevel(int level) {
		_level = level;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * Names keep the input's order and length; an empty array gives an empty array, and a null
	 * element throws NullPointerException.
	 */
	public static String[] asNameArray(ImportedSpell[] spells){
		String[] names = new String[spells.length];
		for(int i = 0; i < spells.length; i++){
			names[i] = spells[i].getName();
		}
		return names;
	}
}
