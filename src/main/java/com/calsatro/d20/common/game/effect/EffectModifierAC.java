/*
 * Groups the armor class modifiers of an effect into named slots: seven standard kinds plus three
 * custom slots, each an EffectScoreModifier tagged with its type. The getters, toString and
 * getACModifiers all read a map keyed by TYPES strings. The per-kind fields are kept in step with
 * that map by the typed setters and are returned only if a map lookup throws. Custom slot names
 * come from the Rules field Rules.AC.CUSTOM_AC when it can be read, and toString joins the
 * non-empty slots into one labeled, pipe-separated string.
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.Rules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class EffectModifierAC implements EffectConstants, Serializable {

	private static final long serialVersionUID = -2710599074579326147L;

	private EffectScoreModifier _armorModifier = new EffectScoreModifier("AC");

	private EffectScoreModifier _shieldModifier = new EffectScoreModifier("AC");

	private EffectScoreModifier _naturalModifier = new EffectScoreModifier("AC");

	private EffectScoreModifier _deflectionModifier = new EffectScoreModifier("AC");

	private EffectScoreModifier _luckModifier = new EffectScoreModifier("AC");

	private EffectScoreModifier _dodgeModifier = new EffectScoreModifier("AC");

	private EffectScoreModifier _unnamedModifier = new EffectScoreModifier("AC");

	// custom modifiers
	private EffectScoreModifier[] _customModifier;

	/**
	 * Names from the rules list; empty when the field is absent or cannot be read.
	 */
	private String[] _customACs;

	/**
	 * Holds ten entries after construction. setModifier can add or replace any key, but the
	 * getters only read keys taken from the TYPES constants.
	 */
	private Map<String, EffectScoreModifier> _acModifier = new HashMap<String, EffectScoreModifier>();

	public EffectModifierAC() {
		// get custom armor classes, if present
		try {
			// Any failure here leaves no custom names, whether the field is missing, null or not
			// an ArrayList.
			ArrayList<String> temp = (ArrayList<String>) Rules.getInstance()
					.getFieldValue("Rules.AC.CUSTOM_AC");
			_customACs = temp.toArray(new String[temp.size()]);
		} catch (Exception e) {
			_customACs = new String[0];
		}

		// One slot per custom name plus three AC-named ones, but only indexes 0 to 2 are
		// registered. With two names X and Y, for example, the array has five slots: slots 0 and 1
		// take X and Y, slot 2 is named AC, and slots 3 and 4 never reach the map.
		_customModifier = new EffectScoreModifier[3 + _customACs.length];
		if (_customACs.length > 0) {
			for (int i = 0; i < _customACs.length; i++) {
				_customModifier[i] = new EffectScoreModifier(_customACs[i]);
			}
			for (int i = _customACs.length; i < _customModifier.length; i++) {
				_customModifier[i] = new EffectScoreModifier("AC");
			}
		} else {
			// With no custom names, the array is replaced by exactly three AC-named slots.
			_customModifier = new EffectScoreModifier[3];
			for (int i = 0; i < _customModifier.length; i++) {
				_customModifier[i] = new EffectScoreModifier("AC");
			}
		}

		_armorModifier.setType(ARMOR);
		_shieldModifier.setType(SHIELD);
		_naturalModifier.setType(NATURALARMOR);
		_deflectionModifier.setType(DEFLECTION);
		_luckModifier.setType(LUCK);
		_dodgeModifier.setType(DODGE);
		_unnamedModifier.setType(UNNAMED);
		// Only the first three slots receive custom types, whatever the number of custom names.
		_customModifier[0].setType(CUSTOMAC1);
		_customModifier[1].setType(CUSTOMAC2);
		_customModifier[2].setType(CUSTOMAC3);

		_acModifier.put(TYPES[ARMOR], _armorModifier);
		_acModifier.put(TYPES[SHIELD], _shieldModifier);
		_acModifier.put(TYPES[NATURALARMOR], _naturalModifier);
		_acModifier.put(TYPES[DEFLECTION], _deflectionModifier);
		_acModifier.put(TYPES[LUCK], _luckModifier);
		_acModifier.put(TYPES[DODGE], _dodgeModifier);
		_acModifier.put(TYPES[UNNAMED], _unnamedModifier);
		_acModifier.put(TYPES[CUSTOMAC1], _customModifier[0]);
		_acModifier.put(TYPES[CUSTOMAC2], _customModifier[1]);
		_acModifier.put(TYPES[CUSTOMAC3], _customModifier[2]);
	}

	/**
	 * Returns a Map that uses String constants (acquired from
	 * TYPES array) as keys and EffectScoreModifiers as values.
	 */
	public Map<String, EffectScoreModifier> getACModifiers() {
		return _acModifier;
	}

	/**
	 * Stores the EffectScoreModifier under the given target key.
	 * 
	 * @param target
	 * @param modifier
	 */
	public void setModifier(String target, EffectScoreModifier modifier) {
		// Replacing a standard key here changes what that kind's getter returns but not its
		// backing field, so the map and the fallback field can then differ.
		_acModifier.put(target, modifier);
	}

	/**
	 * The map entry wins over the field; the field is returned only if the lookup throws.
	 */
	public EffectScoreModifier getArmorModifier() {
		try {
			return _acModifier.get(TYPES[ARMOR]);
		} catch (Exception e) {
			return _armorModifier;
		}
	}

	/**
	 * Field and map are updated together so the getter and its fallback agree.
	 */
	public void setArmorModifier(EffectScoreModifier armor) {
		_armorModifier = armor;
		_acModifier.put(TYPES[ARMOR], armor);
	}

	public EffectScoreModifier getShieldModifier() {
		try {
			return _acModifier.get(TYPES[SHIELD]);
		} catch (Exception e) {
			return _shieldModifier;
		}
	}

	public void setShieldModifier(EffectScoreModifier shield) {
		_shieldModifier = shield;
		_acModifier.put(TYPES[SHIELD], shield);
	}

	public EffectScoreModifier getNaturalModifier() {
		try {
			return _acModifier.get(TYPES[NATURALARMOR]);
		} catch (Exception e) {
			return _naturalModifier;
		}
	}

	public void setNaturalModifier(EffectScoreModifier natural) {
		_naturalModifier = natural;
		_acModifier.put(TYPES[NATURALARMOR], natural);
	}

	public EffectScoreModifier getDeflectionModifier() {
		try {
			return _acModifier.get(TYPES[DEFLECTION]);
		} catch (Exception e) {
			return _deflectionModifier;
		}
	}

	public void setDeflectionModifier(EffectScoreModifier deflection) {
		_deflectionModifier = deflection;
		_acModifier.put(TYPES[DEFLECTION], deflection);
	}

	public EffectScoreModifier getLuckModifier() {
		try {
			return _acModifier.get(TYPES[LUCK]);
		} catch (Exception e) {
			return _luckModifier;
		}
	}

	public void setLuckModifier(EffectScoreModifier luck) {
		_luckModifier = luck;
		_acModifier.put(TYPES[LUCK], luck);
	}

	public EffectScoreModifier getDodgeModifier() {
		try {
			return _acModifier.get(TYPES[DODGE]);
		} catch (Exception e) {
			return _dodgeModifier;
		}
	}

	public void setDodgeModifier(EffectScoreModifier dodge) {
		_dodgeModifier = dodge;
		_acModifier.put(TYPES[DODGE], dodge);
	}

	public EffectScoreModifier getUnnamedModifier() {
		try {
			return _acModifier.get(TYPES[UNNAMED]);
		} catch (Exception e) {
			return _unnamedModifier;
		}
	}

	public void setUnnamedModifier(EffectScoreModifier unnamed) {
		_unnamedModifier = unnamed;
		_acModifier.put(TYPES[UNNAMED], unnamed);
	}

	/**
	 * Returns an array of the three custom AC EffectScoreModifiers, in order.
	 */
	public EffectScoreModifier[] getCustomModifier() {
		// Always a fresh three-element array read from the map, so slots beyond index 2 never
		// appear, and writing into the array does not change the map.
		try {
			EffectScoreModifier[] custom = new EffectScoreModifier[3];
			custom[0] = _acModifier.get(TYPES[CUSTOMAC1]);
			custom[1] = _acModifier.get(TYPES[CUSTOMAC2]);
			custom[2] = _acModifier.get(TYPES[CUSTOMAC3]);
			return custom;
		} catch (Exception e) {
			return _customModifier;
		}
	}

	/**
	 * Assigns the entries at indexes 0 to 2 of the array to the three custom AC
	 * slots in order. Missing entries are ignored.
	 * 
	 * @param custom
	 */
	public void setCustomModifier(EffectScoreModifier[] custom) {
		// The whole array is kept as the fallback, while the map gets its first three entries in
		// order. If the array is shorter, the out-of-range read throws and is swallowed: entries
		// already put stay, and the later slots keep their old modifiers.
		_customModifier = custom;
		try {
			_acModifier.put(TYPES[CUSTOMAC1], custom[0]);
			_acModifier.put(TYPES[CUSTOMAC2], custom[1]);
			_acModifier.put(TYPES[CUSTOMAC3], custom[2]);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the same live map as getACModifiers.
	 */
	public Map<String, EffectScoreModifier> getAllModifiers() {
		return _acModifier;
	}

	@Override
	public String toString() {
		// A kind whose modifier prints as an empty string is left out, and | is written only
		// between entries. If armor prints as X and dodge as Y with the rest empty, the result is
		// ACARMOR:X|ACDODGE:Y; with every slot empty it is the empty string.
		String armorString = "";

		// ArmorModifier toString
		String modifier = this.getArmorModifier().toString();
		if (modifier.length() != 0)
			armorString = "ACARMOR:" + modifier;

		// ShieldModifier toString
		modifier = this.getShieldModifier().toString();
		if (modifier.length() != 0) {
			if (armorString.length() > 0)
				armorString += "|";
			armorString += "ACSHIELD:" + modifier;
		}

		// NaturalModifier toString
		modifier = this.getNaturalModifier().toString();
		if (modifier.length() != 0) {
			if (armorString.length() > 0)
				armorString += "|";
			armorString += "ACNATURAL:" + modifier;
		}

		// Deflectionmodifier toString
		modifier = this.getDeflectionModifier().toString();
		if (modifier.length() != 0) {
			if (armorString.length() > 0)
				armorString += "|";
			armorString += "ACDEFLECT:" + modifier;
		}

		// Luckmodifier toString
		modifier = this.getLuckModifier().toString();
		if (modifier.length() != 0) {
			if (armorString.length() > 0)
				armorString += "|";
			armorString += "ACLUCK:" + modifier;
		}

		// ACDodge toString
		modifier = this.getDodgeModifier().toString();
		if (modifier.length() != 0) {
			if (armorString.length() > 0)
				armorString += "|";
			armorString += "ACDODGE:" + modifier;
		}

		// ACUnnamed toString
		modifier = this.getUnnamedModifier().toString();
		if (modifier.length() != 0) {
			if (armorString.length() > 0)
				armorString += "|";
			armorString += "ACUNNAMED:" + modifier;
		}

		// Custom toStrings
		EffectScoreModifier[] custom = getCustomModifier();
		for (int i = 0; i < custom.length; i++) {
			modifier = custom[i].toString();
			if (modifier.length() != 0) {
				if (armorString.length() > 0)
					armorString += "|";
				// Custom labels use the zero-based slot index, giving ACCUSTOM0 to ACCUSTOM2.
				armorString += "ACCUSTOM" + Integer.toString(i) + ":" + modifier;
			}
		}

		return armorString;
	}

}
