/*
 * Holds one ResistanceModel per damage type named in NAMES and applies them to incoming damage.
 * ensureAllNamesPresent rebuilds the map at construction and after setResistances, so
 * accessResistance finds every name in NAMES. applyElementalResistance fetches the target
 * creature's resistances and passes the damage through applyResistance once for each damage type
 * the attack carries. It does this in a fixed order, with each step working on the previous
 * result. formatER and equals read the same map.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Acid;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Arcane;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Cold;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Electricity;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Fire;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Necrotic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Poison;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Psychic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Radiant;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Sonic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Thunder;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CreatureElementalResistance implements Serializable {
	/**
	 * These constants index into NAMES, so each must match the position of its name there.
	 */
	public static final int NAME_FIRE = 0;
	public static final int NAME_COLD = 1;
	public static final int NAME_ACID = 2;
	public static final int NAME_ELEC = 3;
	public static final int NAME_SONIC = 4;
	public static final int NAME_ARCANE = 5;
	public static final int NAME_NECROTIC = 6;
	public static final int NAME_POISON = 7;
	public static final int NAME_PSYCHIC = 8;
	public static final int NAME_RADIANT = 9;
	public static final int NAME_THUNDER = 10;
	
	public static final String[] NAMES = { "Fire", "Cold", "Acid", "Electricity", "Sonic", "Arcane", "Necrotic", "Poison", "Psychic", "Radiant", "Thunder", };

	/**
	 * Keyed by the names in NAMES, and kept in NAMES order once ensureAllNamesPresent has run.
	 */
	private LinkedHashMap<String, ResistanceModel> _resistances = new LinkedHashMap<String, ResistanceModel>();

	public CreatureElementalResistance() {
		ensureAllNamesPresent();
	}

	/**
	 * Builds a new map in NAMES order. It keeps any model already stored under a name and creates
	 * a default model for each missing one; keys not in NAMES are dropped.
	 */
	private void ensureAllNamesPresent() {
		LinkedHashMap<String, ResistanceModel> full = new LinkedHashMap<String, ResistanceModel>();

		for (String name : NAMES) {
			ResistanceModel model = _resistances.containsKey(name) ? _resistances.get(name) : new ResistanceModel();

			full.put(name, model);
		}

		_resistances = full;
	}
	

	private static int modifyDamageDealt(CreatureAttackDamage damage, int damageDealt, ResistanceModel model, CreatureAttackQuality quality) {
		// Leaves the damage unchanged unless the attack's qualities contain the given quality.
		if(damage.getQualities().contains(quality))
			damageDealt = applyResistance(damageDealt, model);
		return damageDealt;
	}

	/**
	 * Subtracts the resistance, adds half the remainder (integer division) for vulnerability, then
	 * zeroes the result for immunity or a negative value. For example, 10 damage with resist 3 and
	 * vulnerability gives 7 + 3 = 10. With resist 12 it gives -2, then -2 + -1 = -3, which becomes
	 * 0.
	 */
	public static int applyResistance(int damageDealt, ResistanceModel model) {
		damageDealt -= model.getResistance();
		
		if(model.isVulnerability())
			damageDealt += damageDealt / 2;
		
		if(model.isImmunity() || damageDealt < 0)
			damageDealt = 0;
		
		return damageDealt;
	}

	/**
	 * The order here (electricity before acid) differs from NAMES. When several types match, each
	 * step's result feeds the next, so fire and cold resist 3 each turn 10 damage into 4.
	 * Non-creature targets return the damage unchanged.
	 */
	public static int applyElementalResistance(CreatureAttackDamage damage, Target_Abstract target, int damageDealt) {
		if (target instanceof Target_CreatureInPlay) {
			CreatureTemplate targetCreature = ((Target_CreatureInPlay) target).getTemplate();
			CreatureElementalResistance ER = targetCreature.getER();

			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessFire(), new CreatureAttackQuality_Fire());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessCold(), new CreatureAttackQuality_Cold());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessElectricity(), new CreatureAttackQuality_Electricity());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessAcid(), new CreatureAttackQuality_Acid());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessSonic(), new CreatureAttackQuality_Sonic());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessArcane(), new CreatureAttackQuality_Arcane());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessNecrotic(), new CreatureAttackQuality_Necrotic());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessPoison(), new CreatureAttackQuality_Poison());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessPsychic(), new CreatureAttackQuality_Psychic());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessRadiant(), new CreatureAttackQuality_Radiant());
			damageDealt = modifyDamageDealt(damage, damageDealt, ER.accessThunder(), new CreatureAttackQuality_Thunder());
			
		}
		return damageDealt;
	}

	public ResistanceModel accessFire() {
		return accessResistance(NAMES[NAME_FIRE]);
	}

	public ResistanceModel accessCold() {
		return accessResistance(NAMES[NAME_COLD]);
	}

	public ResistanceModel accessElectricity() {
		return accessResistance(NAMES[NAME_ELEC]);
	}

	public ResistanceModel accessSonic() {
		return accessResistance(NAMES[NAME_SONIC]);
	}

	public ResistanceModel accessAcid() {
		return accessResistance(NAMES[NAME_ACID]);
	}

	public ResistanceModel accessArcane() {
		return accessResistance(NAMES[NAME_ARCANE]);
	}

	public ResistanceModel accessNecrotic() {
		return accessResistance(NAMES[NAME_NECROTIC]);
	}

	public ResistanceModel accessPoison() {
		return accessResistance(NAMES[NAME_POISON]);
	}

	public ResistanceModel accessPsychic() {
		return accessResistance(NAMES[NAME_PSYCHIC]);
	}

	public ResistanceModel accessRadiant() {
		return accessResistance(NAMES[NAME_RADIANT]);
	}

	public ResistanceModel accessThunder() {
		return accessResistance(NAMES[NAME_THUNDER]);
	}

	/**
	 * Adds "; " only between entries, never before the first.
	 */
	private void formatDivider(StringBuffer buf) {
		if (buf.length() > 0) {
			buf.append("; ");
		}
	}

	/**
	 * One model can yield up to three entries, such as "Immune Fire; Vulnerable Fire; Resist Fire
	 * 5"; a zero resistance is left out.
	 */
	private void formatResistance(String energyName, ResistanceModel model, StringBuffer buf) {
		if (model.isImmunity()) {
			formatDivider(buf);
			buf.append("Immune ").append(energyName);
		}

		if (model.isVulnerability()) {
			formatDivider(buf);
			buf.append("Vulnerable ").append(energyName);
		}

		int resistance = model.getResistance();
		if (resistance != 0) {
			formatDivider(buf);
			buf.append("Resist ").append(energyName).append(' ').append(resistance);
		}
	}

	/**
	 * Throws for any name that is not a key, which after ensureAllNamesPresent means any name
	 * outside NAMES.
	 */
	public ResistanceModel accessResistance(String name) {
		ResistanceModel resistance = _resistances.get(name);

		if (null == resistance)
			throw new NullPointerException("name not found in _resistances: " + name);

		return resistance;
	}

	public static final String NO_ER = "none";

	/**
	 * Returns NO_ER when no model has immunity, vulnerability or a nonzero resistance.
	 */
	public String formatER() {
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < NAMES.length; i++) {
			formatResistance(NAMES[i], accessResistance(NAMES[i]), buf);
		}

		if (buf.length() == 0)
			return NO_ER;
		else
			return buf.toString();
	}
	

	@Override
	public boolean equals(Object o) {
		if (o instanceof CreatureElementalResistance) {
			CreatureElementalResistance other = (CreatureElementalResistance) o;

			// Checks each entry of this map against the same key in the other map; a missing key
			// or an unequal model returns false.
			for (Map.Entry<String, ResistanceModel> entry : _resistances.entrySet()) {
				ResistanceModel oModel = other._resistances.get(entry.getKey());

				if (null == oModel)
					return false;

				if (!entry.getValue().equals(oModel))
					return false;
			}
			return true;
		}

		return false;
	}

	@Deprecated
	public LinkedHashMap<String, ResistanceModel> getResistances() {
		return _resistances;
	}

	@Deprecated
	public void setResistances(LinkedHashMap<String, ResistanceModel> resistances) {
		// The given map is replaced by a rebuilt copy, so later changes to the caller's map do not
		// reach this object, though the models themselves are shared.
		_resistances = resistances;

		ensureAllNamesPresent();
	}
	
}
