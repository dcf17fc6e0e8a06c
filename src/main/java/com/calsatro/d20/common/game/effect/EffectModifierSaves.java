/*
 * Holds one score modifier per saving-throw slot, built from ability names and a save map that are
 * read by field path from the shared Rules instance. The constructor sizes the slot array from the
 * names and labels each slot through the map. Every accessSave call first re-reads the map and
 * grows the array if the map has become longer; ids at or past the end resolve to the last slot.
 * The fort, reflex and will accessors and toString look up their slot index in Rules on every
 * call, and use index 0 if that lookup throws.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.Rules;

import java.io.Serializable;

public final class EffectModifierSaves
		implements EffectConstants, Serializable
{
    private static final long serialVersionUID = -4618427249375054391L;
    private String[] NAMES = new String[0];

	private byte[] MAP = new byte[0];

    private EffectScoreModifier[] _saves;

	public EffectModifierSaves()
	{
		try {
			// If either lookup throws, the field keeps its empty default, so a failed NAMES read
			// leaves zero slots, and a failed MAP read makes every slot take NAMES[i].
			NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
			MAP = (byte[]) Rules.getInstance().getFieldValue("Rules.Save.MAP");
		} catch (Exception e) {
			e.printStackTrace();
		}

		_saves = new EffectScoreModifier[NAMES.length];

		// Each slot takes one of three labels: past the map's end it is named NAMES[i], a map
		// entry of -127 gives a default-constructed modifier, and any other entry names the slot
		// NAMES[MAP[i]]. Example: with six names and MAP {2, -127}, slot 0 gets NAMES[2], slot 1
		// is default, and slots 2 to 5 get their own names.
		for (byte i = 0; i < NAMES.length; i++)
		{
			EffectScoreModifier mod = null;

			if (i > MAP.length - 1)
			{
				mod = new EffectScoreModifier(NAMES[i]);
			}
			else if (MAP[i] != -127)
			{
				mod = new EffectScoreModifier(NAMES[MAP[i]]);
			}
			else
			{
				mod = new EffectScoreModifier();
			}

			if (null != mod)
			{
				_saves[i] = mod;
			}
		}
	}

	public void refreshSaves()
	{
		try {
			// On a failed lookup the previous MAP is kept, so the size check below compares
			// against the last map read.
			MAP = (byte[]) Rules.getInstance().getFieldValue("Rules.Save.MAP");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This only ever grows the array, never shrinks it. Every new slot gets its own
		// EffectScoreModifier("0") instance.
		if (_saves.length < MAP.length)
		{
			EffectScoreModifier[] newSaves = new EffectScoreModifier[MAP.length];
			for (int i = _saves.length; i < MAP.length; i++)
			{
				newSaves[i] = new EffectScoreModifier("0");
			}
			// Existing entries are copied by reference, so modifiers already handed out stay in
			// the grown array. An array obtained earlier from getSaves is replaced and does not
			// see the new slots.
			System.arraycopy(_saves, 0, newSaves, 0, _saves.length);

			_saves = new EffectScoreModifier[MAP.length];
			System.arraycopy(newSaves, 0, _saves, 0, newSaves.length);
		}
	}

	public EffectScoreModifier accessSave(byte id) {
		String callerClass = (new Exception()).getStackTrace()[1].getClassName();

		String callerMethod = (new Exception()).getStackTrace()[1].getMethodName();

		String callingMethod = (new Exception()).getStackTrace()[0].getClassName();

		// Refreshing on every access lets a map that grew after construction add slots before the
		// index is checked.
		refreshSaves();
		// Out-of-range ids clamp to the last slot: with three slots, id 5 returns _saves[2]. With
		// zero slots the computed index is -1, and the access throws
		// ArrayIndexOutOfBoundsException.
		if (id >= _saves.length) {
			return _saves[(_saves.length - 1)];

		}

		return _saves[id];
	}

	public EffectScoreModifier accessFortSave()
	{
		byte SAVE = 0;
		try {
			SAVE = (Byte) Rules.getInstance().getFieldValue("Rules.Save.FORT");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessSave(SAVE);
	}

	public EffectScoreModifier accessReflexSave()
	{
		byte SAVE = 0;
		try {
			SAVE = (Byte) Rules.getInstance().getFieldValue("Rules.Save.REF");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessSave(SAVE);
	}

	public EffectScoreModifier accessWillSave()
	{
		byte SAVE = 0;
		try {
			SAVE = (Byte) Rules.getInstance().getFieldValue("Rules.Save.WILL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessSave(SAVE);
	}

	public EffectScoreModifier[] getSaves()
	{
		// Returns the live array, so writes into it change this object's modifiers.
		return _saves;
	}

	public String toString()
	{
		// Builds "FORT:x|REF:y|WILL:z" and leaves out any save whose modifier prints as empty.
		// With only reflex non-empty the result is "REF:y", with no leading separator.
		String saveString = "";
		byte SAVE = 0;
		try {
			SAVE = (Byte) Rules.getInstance().getFieldValue("Rules.Save.FORT");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String modifier = accessSave(SAVE).toString();
		if (modifier.length() != 0) {
		  saveString = "FORT:" + modifier;
		}
		try {
			SAVE = (Byte) Rules.getInstance().getFieldValue("Rules.Save.REF");
		} catch (Exception e) {
			e.printStackTrace();
		}
		modifier = accessSave(SAVE).toString();
		if (modifier.length() != 0) {
			if (saveString.length() > 0) {
				saveString = saveString + "|";
			}
			saveString = saveString + "REF:" + modifier;
		}
		try {
			SAVE = (Byte) Rules.getInstance().getFieldValue("Rules.Save.WILL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		modifier = accessSave(SAVE).toString();
		if (modifier.length() != 0) {
			if (saveString.length() > 0) {
				saveString = saveString + "|";
			}
			saveString = saveString + "WILL:" + modifier;
		}

		return saveString;
	}

	public void setSaves(EffectScoreModifier[] saves)
	{
		// The given array is stored as is. A later accessSave can still replace it with a longer
		// copy.
		this._saves = saves;
	}
}
