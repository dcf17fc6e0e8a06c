/*
 * Computes a creature's armor class totals (normal, touch and flat-footed) and per-category
 * breakdowns from a CreatureTemplate and an EffectModifierAC. Each resolve method first calls
 * buildModifiers to refill the cached component fields. It then passes those fields to the Rules
 * hook "Rules.AC.resolveAC". If that call throws, the method falls back to a plain sum that also
 * includes _base. Raw variants use a fresh EffectModifierAC, and Modified variants use the one
 * given at construction. Every Rules lookup by name falls back to a fixed default when it fails.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ArmorClassModifiers
		implements
			Constants_ArmorClass {
	
	private final CreatureTemplate _template;
	/**
	 * Effect modifier used by the _Modified methods and by resolveMods_Array.
	 */
	private final EffectModifierAC _ACMod;
	
	// Normal, Touch & Flat
	private int _base;
	// Normal & Flat Only
	private int _natural, _armor, _shield;
	// Normal, Touch & Flat
	private int _deflect;
	// Normal, Touch & Flat(cond)
	private int _dodge;
	private int _enhance;
	// Normal, Touch, Flat
	private int _luck;
	// Normal, Touch, Flat
	private int _noname;
	// All
	private int _dex;
	// Normal, Touch, Flat
	private int _size;
	
	private HashMap<String,Integer> _acMap;
	
	public ArmorClassModifiers(CreatureTemplate template,
			EffectModifierAC ACMod) {
		_template = template;
		_ACMod = ACMod;
		
		// The base comes from Rules only when REQUIRE_BASE_AC is true; any failure (missing field,
		// wrong type, null unboxing) gives 10.
		try {
			if ((Boolean) Rules.getInstance().getFieldValue("Rules.AC.REQUIRE_BASE_AC")) {
				_base = ((Integer) Rules.getInstance().getFieldValue("Rules.AC.BASE_AC"));
			}
			else {
				_base = 10;
			}
		}
		catch (Exception e) {
			_base = 10;
		}
		
		this._acMap = new HashMap<String,Integer>();
				
		this._acMap.put("Base", _base);
	}
	
	/**
	 * Each category adds the template's own AC value, the effect modifier and the template
	 * modifier array entry at that category's index; for example, natural 2 + effect 1 + template
	 * modifier 0 = 3. Luck comes only from the effect.
	 */
	private void buildModifiers(EffectModifierAC ACMod) {
		// Natural
		_natural = (_template.accessAC(NATURAL)
				+ ACMod.getNaturalModifier().getModifier() + _template.getCreatureTemplateModifiers().getACMods()[NATURAL]);
		// Armor
		_armor = (_template.accessAC(ARMOR)
				+ ACMod.getArmorModifier().getModifier() + _template.getCreatureTemplateModifiers().getACMods()[ARMOR]);
		// Shield
		_shield = (_template.accessAC(SHIELD)
				+ ACMod.getShieldModifier().getModifier() + _template.getCreatureTemplateModifiers().getACMods()[SHIELD]);
		// Deflection
		_deflect = (_template.accessAC(DEFLECTION)
				+ ACMod.getDeflectionModifier().getModifier() + _template.getCreatureTemplateModifiers().getACMods()[DEFLECTION]);
		// Dodge
		_dodge = (_template.accessAC(DODGE)
				+ ACMod.getDodgeModifier().getModifier() + _template.getCreatureTemplateModifiers().getACMods()[DODGE]);
		// Luck
		_luck = ACMod.getLuckModifier().getModifier();
		// Unnamed Bonus
		_noname = (ACMod.getUnnamedModifier().getModifier()
				+ this._template.accessACWithMod(UNNAMED));
		
		_noname = (_template.accessAC(UNNAMED)
				+ ACMod.getUnnamedModifier().getModifier() + _template.getCreatureTemplateModifiers().getACMods()[UNNAMED]);
		
		// Ability id used for DEX; if the Rules lookup fails it stays 1.
		byte DEX = (byte) 1;
		try {
			DEX = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX");
		}
		catch (Exception e) {
			DEX = (byte) 1;
		}
		_dex = _template.accessAbilityScoreMod(DEX);
		
		// Max Dex example: base cap 3 and feature cap 2 give 5 when getMaxDexBonus disagrees. A
		// base of -1 with feature 2 gives 2. Any negative feature cap becomes -1.
		short _maxDexFeatureBonus = _template.getCreatureTemplateModifiers().getMaxDex();
		// A negative feature cap is treated as -1.
		if (_maxDexFeatureBonus < 0) {
			_maxDexFeatureBonus = -1;
		}
		
		short maxDexBase = _template.getMaxDexBase();
		short maxDexFeatureBonus = _template.getMaxDexFeatureBonus();
		
		if (_maxDexFeatureBonus != maxDexFeatureBonus) {
			maxDexFeatureBonus = _maxDexFeatureBonus;
		}
		
		short maxDexBonus = _template.getMaxDexBonus();
		if ((maxDexBase + maxDexFeatureBonus) != maxDexBonus) {
			if (maxDexBase == -1 && _maxDexFeatureBonus != 0) {
				maxDexBonus = _maxDexFeatureBonus;
			}
			else {
				maxDexBonus = (short) (maxDexBase + _maxDexFeatureBonus);
			}
		}
		
		short maxDex = maxDexBonus;
		
		LoggingManager.info(this.getClass(), "Max Dex is " + maxDex);
		
		// A cap of -1 or lower means no cap; otherwise a Dex modifier of 4 under a cap of 2
		// becomes 2.
		if (maxDex > -1 && _dex > maxDex) {
			_dex = maxDex;
		}
		
		// The Rules hook may adjust the capped value further; if it fails, the capped value is
		// kept as is.
		try {
			_dex = (Integer) Rules.getInstance().invokeMethod("Rules.AC.getDexBonus", _dex, maxDex);
		}
		catch (Exception e) {
		}
		
		// The size hook must return a Byte; any failure leaves size at 0.
		try {
			_size = (Byte) Rules.getInstance().invokeMethod("Rules.Size.getMod", _template.getSize());
		}
		catch (Exception e) {
			_size = 0;
		}
	}
	
	public int accessNatural() {
		return _natural;
	}
	
	public int accessDex() {
		return _dex;
	}
	
	public int accessDeflection() {
		return _deflect;
	}
	
	public int accessDodge() {
		return _dodge;
	}
	
	public int accessArmor() {
		return _armor;
	}
	
	public int accessShield() {
		return _shield;
	}
	
	public int accessSize() {
		return _size;
	}
	
	public int accessEnhancement() {
		return _enhance;
	}
	
	public int accessLuck() {
		return _luck;
	}
	
	public int accessNoname() {
		return _noname;
	}
	
	/**
	 * Order is base, natural, armor, shield, deflection, dodge, luck, unnamed, size, dex, matching
	 * resolveModifiers.
	 */
	private int[] resolveNormalArray(EffectModifierAC mod) {
		buildModifiers(mod);
		int[] array = {this._base, this._natural, this._armor, this._shield, this._deflect, this._dodge, this._luck, this._noname, this._size, this._dex};
		return array;
	}
	
	/**
	 * resolveAC is not passed _base; only the fallback sum adds it.
	 */
	private int resolveNormal(EffectModifierAC mod) {
		buildModifiers(mod);
		
		try {
			return ((Integer) Rules.getInstance().invokeMethod("Rules.AC.resolveAC", _natural, _armor,
					_shield, _deflect, _dodge, _luck, _noname,
					_size, _dex)) .intValue();
		} catch (Exception e) {
			return _base + _natural + _armor + _shield + _deflect + _dodge
					+ _luck + _noname + _size + _dex;
		}
	}
	
	/**
	 * Touch AC leaves out natural, armor and shield. The result is narrowed to a byte, so totals
	 * outside -128..127 wrap around.
	 */
	private byte resolveTouch(EffectModifierAC mod) {
		buildModifiers(mod);
		
		try {
			return (byte) ((Integer) Rules.getInstance().invokeMethod("Rules.AC.resolveAC", _deflect,
					_dodge, _luck, _noname, _size, _dex)) .intValue();
		} catch (Exception e) {
			return (byte) (_base+ _deflect + _dodge + _luck + _noname
					+ _size + _dex);
		}
	}
	
	/**
	 * Flat-footed AC keeps Dex and dodge only for a trait named "uncanny dodge" or "improved
	 * uncanny dodge", matched without regard to case. A negative Dex still applies, so Dex +3
	 * without the trait counts 0, while Dex -1 counts -1.
	 */
	private int resolveFlat(EffectModifierAC mod) {
		this.buildModifiers(mod);
		
		ArrayList<String> traits = new ArrayList();
		_template.getTraits().values().forEach(t -> traits.add(t.getName()));
		
		boolean retainDex = false;
		
		for (String trait : traits) {
			if (trait.equalsIgnoreCase("uncanny dodge") || trait.equalsIgnoreCase("improved uncanny dodge")) {
				retainDex = true;
			}
		}
		
		int dex = 0;
		if (retainDex || this._dex < 0) {
			dex += this._dex;
		}
		
		int flat = 0;
		
		try {
			flat = ((Integer) Rules.getInstance().invokeMethod("Rules.AC.resolveAC", this._natural, this._armor, this._shield, this._deflect, retainDex ? this._dodge : 0,
					this._luck, this._noname, this._size, dex)).intValue();
		}
		catch (Exception e) {
			flat = _base + _natural + _armor + _shield + _deflect + _luck + _noname + _size + dex;
			
			flat += retainDex ? this._dodge : 0;
		}
		
		return flat;
	}
	
	public int resolveNormal_Raw() {
		return resolveNormal(new EffectModifierAC());
	}
	
	public int resolveNormal_Modified() {
		return resolveNormal(_ACMod);
	}
	
	/*
	 * Resolves the modifiers including creature template modifiers, without the template's own AC values
	 */
	public int[] resolveModifiers(EffectModifierAC ACMod) {
		int natural = ACMod.getNaturalModifier().getModifier() + this._template.getCreatureTemplateModifiers().getACMods()[NATURAL];
		// Armor
		int armor = ACMod.getArmorModifier().getModifier() + this._template.getCreatureTemplateModifiers().getACMods()[ARMOR];
		// Shield
		int shield = ACMod.getShieldModifier().getModifier()
				+ this._template.getCreatureTemplateModifiers().getACMods()[SHIELD];
		// Deflection
		int deflect = ACMod.getDeflectionModifier().getModifier()
				+ this._template.getCreatureTemplateModifiers().getACMods()[DEFLECTION];
		// Dodge
		int dodge = ACMod.getDodgeModifier().getModifier()
				+ this._template.getCreatureTemplateModifiers().getACMods()[DODGE];
		int luck = ACMod.getLuckModifier().getModifier();
		// Unnamed Bonus
		int noname = ACMod.getUnnamedModifier().getModifier() + this._template.getCreatureTemplateModifiers().getACMods()[UNNAMED];
		
		byte DEX = (byte) 1;
		try {
			DEX = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX");
		}
		catch (Exception e) {
			DEX = (byte) 1;
		}
		
		int dex = this._template.accessAbilityScoreMod(DEX);
		
		short _maxDexFeatureBonus = _template.getCreatureTemplateModifiers().getMaxDex();
		if (_maxDexFeatureBonus < 0) {
			_maxDexFeatureBonus = -1;
		}
		
		short maxDexBase = _template.getMaxDexBase();
		short maxDexFeatureBonus = _template.getMaxDexFeatureBonus();
		
		if (_maxDexFeatureBonus != maxDexFeatureBonus) {
			maxDexFeatureBonus = _maxDexFeatureBonus;
		}
		
		short maxDexBonus = _template.getMaxDexBonus();
		
		if ((maxDexBase + maxDexFeatureBonus) != maxDexBonus) {
			if (maxDexBase == -1 && _maxDexFeatureBonus != 0) {
				maxDexBonus = _maxDexFeatureBonus;
			}
			else {
				maxDexBonus = (short) (maxDexBase + _maxDexFeatureBonus);
			}
		}
		
		short maxDex = maxDexBonus;
		
		LoggingManager.info(this.getClass(), "Max Dex is " + maxDex);
		
		if (maxDex > -1 && dex > maxDex) {
			dex = maxDex;
		}
		
		try {
			dex = (Integer) Rules.getInstance().invokeMethod("Rules.AC.getDexBonus", dex, maxDex);
		}
		catch (Exception e) {
		}
		
		int size = 0;
		try {
			size = (Byte) Rules.getInstance().invokeMethod("Rules.Size.getMod", _template.getSize());
		}
		catch (Exception e) {
		}
		
		int[] array = {0, natural, armor, shield, deflect, dodge, luck, noname, size, dex};
		return array;
	}
	
	public int[] resolveNormal_RawArray() {
		return resolveNormalArray(new EffectModifierAC());
	}
	
	public int[] resolveMods_Array() {
		return resolveModifiers(_ACMod);
	}
	
	public int[] resolveNormal_ModifiedArray() {
		return resolveNormalArray(_ACMod);
	}
	
	public int resolveTouch_Raw() {
		return resolveTouch(new EffectModifierAC());
	}
	
	public int resolveTouch_Modified() {
		return resolveTouch(_ACMod);
	}
	
	public int resolveFlat_Raw() {
		return resolveFlat(new EffectModifierAC());
	}
	
	public int resolveFlat_Modified() {
		return resolveFlat(_ACMod);
	}
	
	public ArmorClassModifiers makeCopy() {
		return this;
	}
	
}
