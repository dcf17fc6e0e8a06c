/*
 * Holds one score modifier per ability, with the list of abilities read from Rules by name at
 * construction. Each access method looks up its ability's code in Rules and returns the entry at
 * that index. toString lists only the modifiers that render as non-empty text.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.Rules;

import java.io.Serializable;

/**
 * Used to encapsulate the number of modifiers that
 * can be applied to the "Ability Scores".
 */
public final class EffectModifierAbilityScores
		implements EffectConstants, Serializable {
	/**
	 * Static, so each construction replaces it for every instance; if a lookup fails, it keeps the
	 * previous value, which starts as an empty array.
	 */
	private static String[] FULL_NAMES = new String[]{};
	
	@SuppressWarnings("unChecked")
	public EffectModifierAbilityScores() {
		
		try {
			FULL_NAMES = (String[])Rules.getInstance().getFieldValue("Rules.Ability.FULL_NAMES");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// One modifier per name, in the same order, so a Rules ability code must equal that
		// ability's position in FULL_NAMES.
		_mods = new EffectScoreModifier[ FULL_NAMES.length ];

		for( int i = 0; i < FULL_NAMES.length; i++ ) {
			_mods[i] = new EffectScoreModifier( FULL_NAMES[i] );
		}
	}

	private EffectScoreModifier[] _mods;

	@SuppressWarnings("unChecked")
	public EffectScoreModifier accessStr() {
	
		// If the Rules lookup fails, STAT stays 0 and the modifier at index 0 is returned.
		byte STAT = 0;
		try {
			STAT = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.STR");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return accessModifier( STAT );
	}

	@SuppressWarnings("unChecked")
	public EffectScoreModifier accessDex() {
		
		byte STAT = 0;
		try {
			STAT = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.DEX");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return accessModifier( STAT );
	}

	@SuppressWarnings("unChecked")
	public EffectScoreModifier accessCon() {
		
		byte STAT = 0;
		try {
			STAT = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.CON");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return accessModifier( STAT );
	}

	@SuppressWarnings("unChecked")
	public EffectScoreModifier accessInt() {
		
		byte STAT = 0;
		try {
			STAT = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.INT");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return accessModifier( STAT );
	}

	@SuppressWarnings("unChecked")
	public EffectScoreModifier accessWis() {
		
		byte STAT = 0;
		try {
			STAT = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.WIS");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return accessModifier( STAT );
	}

	@SuppressWarnings("unChecked")
	public EffectScoreModifier accessChr() {
		
		byte STAT = 0;
		try {
			// Reads the "CHA" key.
			STAT = (Byte)Rules.getInstance().getFieldValue("Rules.Ability.CHA");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return accessModifier( STAT );
	}

	public EffectScoreModifier accessModifier( byte code ) {
		// The code is used directly as an array index, so a code outside 0 to length minus 1
		// throws ArrayIndexOutOfBoundsException.
		return _mods[ code ];
	}

	public EffectScoreModifier[] getMods() {
		// Returns the internal array itself, so changes to its elements change this object.
		return _mods;
	}

	@Override
	@SuppressWarnings("unChecked")
	public String toString() {

		String abilityString = "";

		String[] NAMES = new String[]{};
		byte[] IDS = new byte[]{};
		
		try {
			NAMES = (String[])Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
			// NAMES and IDS are read as parallel arrays, with NAMES[i] labelling IDS[i]; if the
			// lookup fails, IDS stays empty and the result is "".
			IDS = (byte[])Rules.getInstance().getFieldValue("Rules.Ability.IDS");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		for( byte i = 0; i < IDS.length; i++ ) {
			final String modifier = (accessModifier( IDS[i] )).toString();
			// For example, if three ids render as "", "a" and "b", the result is "N2:a|N3:b",
			// where N2 and N3 are their names.
			if( modifier.length() != 0 ) {
				if( abilityString.length() > 0 )
					abilityString += "|";

				abilityString += NAMES[i] + ":" + modifier;
			}
		}

		return abilityString;
	}

	public void setMods(final EffectScoreModifier[] mods) {
		// Stores the given array without checks, and accessModifier then indexes into it.
		this._mods = mods;
	}
}
