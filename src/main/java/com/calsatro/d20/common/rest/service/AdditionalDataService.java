/*
 * Gathers the lookup lists a client needs, such as feats, skills, classes, sizes, teams, attack
 * options and effect modifier kinds, into one map keyed by category name. Some lists come from the
 * running application held in abstractApp, some from static tables, and some from Rules looked up
 * by dotted field name. A failed Rules lookup only prints a stack trace and yields an empty list,
 * so one bad entry does not fail the whole response. Lists are returned either as plain lists or
 * as maps from array index to name.
 */
package com.calsatro.d20.common.rest.service;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_1Hand;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_2Hand;
import com.calsatro.d20.common.creature.attack.CreatureAttackStyle_OffHand;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.effect.EffectConstants;
import com.calsatro.d20.common.game.effect.EffectModifiersFormatter;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.rest.mapping.mappers.util.CreatureAttackQualityList;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class AdditionalDataService {

	/**
	 * Must be set through setAbstractApp before collectData runs; collectFeats, collectSkills and
	 * collectClasses dereference it, so a null value throws NullPointerException.
	 */
	private AbstractApp abstractApp;

	public void setAbstractApp(AbstractApp abstractApp) {
		this.abstractApp = abstractApp;
	}

	/**
	 * Builds a new map on each call, so callers can change it freely. "specialAbilityTargetMode"
	 * is the literal string "0" and not a collection, and "items" is empty unless the application
	 * is a DM.
	 */
	public Map<String, Object> collectData() {
		Map<String, Object> data = new HashMap<>();
		data.put("feats", this.collectFeats());
		data.put("skills", this.collectSkills());
		data.put("classes", this.collectClasses());
		data.put("type", this.collectType());
		data.put("items", this.collectItems());
		data.put("size", this.collectSize());
		data.put("alignment", this.collectAlignment());
		data.put("team", this.collectTeams());
		data.put("attackType", this.collectAttackTypes());
		data.put("attackQuality", this.collectAttacQualities());
		data.put("attackDefense", this.collectAttackDefence());
		data.put("effectDurationMode", this.collectDurationMode());
		data.put("effectModifiersType", this.collectEffectModifiersType());
		data.put("specialAbilityUsesMode", this.collectUses());
		data.put("specialAbilityTargetMode", "0");
		data.put("saveTypes", this.collectSaveTypes());
		data.put("ifSaved", this.collectIfSaved());
		return data;
	}

	/**
	 * Same index-to-name map that collectMap builds, e.g. NAMES {"a","b"} gives {0:"a", 1:"b"}.
	 */
	private Map collectUses() {
		Map<Integer, String> uses = new HashMap<>();
		for (int i = 0; i < SpecialAbility.Uses.NAMES.length; i++) {
			uses.put(i, SpecialAbility.Uses.NAMES[i]);
		}
		return uses;
	}

	/**
	 * getFieldValue fetches a value by its dotted name. Any failure, including a
	 * ClassCastException if the value is not a String[], is caught, and the empty array is
	 * returned instead.
	 */
	private String[] collectIfSaved() {
		String[] retv = new String[0];
		try {
			retv = (String[]) Rules.getInstance().getFieldValue("Rules.Save.IF_SAVED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retv;

	}

	/**
	 * Starts with an empty array so that a failed lookup gives an empty map rather than a null.
	 */
	private Map collectSaveTypes() {
		String[] NAMES = new String[0];
		try{
			NAMES = (String[])Rules.getInstance().getFieldValue("Rules.Save.NAMES");
		}catch (Exception e){
			e.printStackTrace();
		}

		Map<Integer, String> save = new HashMap<>();
		for (int i = 0; i < NAMES.length; i++) {
			save.put(i, NAMES[i]);
		}
		return save;
	}

	/**
	 * Keys are the EffectConstants int values and values their display text from formatEffectType.
	 * A HashMap keeps one entry per key, so two constants with the same value would leave only the
	 * later put.
	 */
	private Map collectEffectModifiersType() {
		Map<Integer, String> mods = new HashMap<>();
		mods.put(EffectConstants.ALCHEMICAL, EffectModifiersFormatter.formatEffectType(EffectConstants.ALCHEMICAL));
		mods.put(EffectConstants.ARMOR, EffectModifiersFormatter.formatEffectType(EffectConstants.ARMOR));
		mods.put(EffectConstants.CIRCUMSTANCE, EffectModifiersFormatter.formatEffectType(EffectConstants.CIRCUMSTANCE));
		mods.put(EffectConstants.COMPETENCE, EffectModifiersFormatter.formatEffectType(EffectConstants.COMPETENCE));
		mods.put(EffectConstants.CUSTOMAC1, EffectModifiersFormatter.formatEffectType(EffectConstants.CUSTOMAC1));
		mods.put(EffectConstants.CUSTOMAC2, EffectModifiersFormatter.formatEffectType(EffectConstants.CUSTOMAC2));
		mods.put(EffectConstants.CUSTOMAC3, EffectModifiersFormatter.formatEffectType(EffectConstants.CUSTOMAC3));
		mods.put(EffectConstants.DEFLECTION, EffectModifiersFormatter.formatEffectType(EffectConstants.DEFLECTION));
		mods.put(EffectConstants.DODGE, EffectModifiersFormatter.formatEffectType(EffectConstants.DODGE));
		mods.put(EffectConstants.ENHANCEMENT, EffectModifiersFormatter.formatEffectType(EffectConstants.ENHANCEMENT));
		mods.put(EffectConstants.INHERENT, EffectModifiersFormatter.formatEffectType(EffectConstants.INHERENT));
		mods.put(EffectConstants.INSIGHT, EffectModifiersFormatter.formatEffectType(EffectConstants.INSIGHT));
		mods.put(EffectConstants.LUCK, EffectModifiersFormatter.formatEffectType(EffectConstants.LUCK));
		mods.put(EffectConstants.MORALE, EffectModifiersFormatter.formatEffectType(EffectConstants.MORALE));
		mods.put(EffectConstants.NATURALARMOR, EffectModifiersFormatter.formatEffectType(EffectConstants.NATURALARMOR));
		mods.put(EffectConstants.UNNAMED, EffectModifiersFormatter.formatEffectType(EffectConstants.UNNAMED));
		mods.put(EffectConstants.PROFANE, EffectModifiersFormatter.formatEffectType(EffectConstants.PROFANE));
		mods.put(EffectConstants.RACIAL, EffectModifiersFormatter.formatEffectType(EffectConstants.RACIAL));
		mods.put(EffectConstants.RESISTANCE, EffectModifiersFormatter.formatEffectType(EffectConstants.RESISTANCE));
		mods.put(EffectConstants.SHIELD, EffectModifiersFormatter.formatEffectType(EffectConstants.SHIELD));
		mods.put(EffectConstants.SACRED, EffectModifiersFormatter.formatEffectType(EffectConstants.SACRED));
		mods.put(EffectConstants.SIZE, EffectModifiersFormatter.formatEffectType(EffectConstants.SIZE));
		return mods;
	}

	private String[] collectDurationMode() {
		String[] retv = new String[0];
		try{
			retv = (String[])Rules.getInstance().getFieldValue("Rules.Duration.ALL");			
		}catch(Exception e){
			e.printStackTrace();
		}
		return retv;
	}

	/**
	 * The client receives AttackOptionsMemory.NAMES as index-to-name pairs, so each index must
	 * keep its meaning in that array.
	 */
	private Map collectAttackDefence() {
		return this.collectMap(AttackOptionsMemory.NAMES);
	}

	/**
	 * Keeps the order of CreatureAttackQualityList.QUALITIES, so a client may use the list
	 * position as the quality's index.
	 */
	private List collectAttacQualities() {
		List<String> quality = new ArrayList<>();
		for (CreatureAttackQuality q : CreatureAttackQualityList.QUALITIES) {
			quality.add(q.declareName());
		}
		return quality;
	}

	/**
	 * Each attack style is built only to read its declared name; the order is two-handed,
	 * one-handed, then off-hand.
	 */
	private List collectAttackTypes() {
		List<String> attacks = new ArrayList<>();
		attacks.add(new CreatureAttackStyle_2Hand().declareName());
		attacks.add(new CreatureAttackStyle_1Hand().declareName());
		attacks.add(new CreatureAttackStyle_OffHand().declareName());
		return attacks;
	}

	/**
	 * Key i is the position of the team in D20LF.Team.TEAMS, and the value is that team's
	 * getName().
	 */
	private Map<Integer, String> collectTeams() {
		Map<Integer, String> teams = new HashMap<>();
		for (int i = 0; i < D20LF.Team.TEAMS.length; i++) {
			teams.put(i, D20LF.Team.TEAMS[i].getName());
		}
		return teams;
	}

	/**
	 * Returns the static array itself, so any change a caller makes to it alters
	 * D20LF.Team.ALIGNMENT for everyone.
	 */
	private String[] collectAlignment() {
		return D20LF.Team.ALIGNMENT;
	}

	private List collectFeats() {
		List<String> result = new ArrayList<>();
		for (GenericFeat feat : this.abstractApp.accessBinder_Feat().accessFeats()) {
			result.add(feat.getName());
		}
		return result;
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the array from accessSkills, so adding to it
	 * throws UnsupportedOperationException.
	 */
	private List collectSkills() {
		return Arrays.asList(this.abstractApp.accessBinder_Skill().accessSkills());

	}

	private List collectClasses() {
		List<String> result = new ArrayList<>();
		for (CreatureClassTemplate template : this.abstractApp.accessBinder_CreatureClass().accessInstalledClasses()) {
			result.add(template.accessName());
		}
		return result;
	}

	/**
	 * Unlike size, types are sent as a plain list, so the client gets positions and not explicit
	 * index keys.
	 */
	private List collectType() {
		String[] NAMES = new String[0];
		try {
			NAMES = (String[])Rules.getInstance().getFieldValue("Rules.Type.NAMES");			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Arrays.asList(NAMES);
	}

	private Map collectSize() {
		String[] NAMES = new String[0];
		try{
			NAMES = (String[])Rules.getInstance().getFieldValue("Rules.Size.NAMES");			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this.collectMap(NAMES);
	}

	/**
	 * Only a DM holds an item store; any other application, such as a PC, gets a new empty list.
	 */
	private List collectItems() {
		if (this.abstractApp instanceof DM) {
			return Arrays.asList(((DM) this.abstractApp).accessItems().asArray());
		}
		return new ArrayList();
	}

	/**
	 * Maps each array position to its entry, e.g. {"Small","Medium"} becomes {0:"Small",
	 * 1:"Medium"}; an empty array gives an empty map and a null array throws NullPointerException.
	 */
	private Map collectMap(String[] names) {
		Map<Integer, String> map = new HashMap<>();
		for (int i = 0; i < names.length; i++) {
			map.put(i, names[i]);
		}
		return map;
	}

}
