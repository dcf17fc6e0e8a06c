package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class CreatureTemplateModifiers implements Serializable {
	
	//Table -> effects per round
	private Map<String,Map<String,Integer>> effectsImpactedDeltaPerRound;
	private List<String> statuses;
	
	public CreatureTemplateModifiers() {
			effectsImpactedDeltaPerRound = new HashMap<String,Map<String,Integer>>();
			statuses = new ArrayList<String>();
	}
	
	/**
	 * The result follows the order of the ability names from Rules, or these six defaults if that
	 * lookup fails. Each sum is cast to byte, so totals outside -128..127 wrap; for example, 130
	 * becomes -126.
	 */
	public byte[] getAbilityScoreMods() {
		String[] ABILITYNAMES = new String[]{};
		try {
			ABILITYNAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
		} catch (Exception e) {
			ABILITYNAMES = new String[]{"Str","Dex","Con","Int","Wis","Cha"};
		}	
		
		byte[] abilitiesMods = new byte[ABILITYNAMES.length];
		for(int i=0;i< ABILITYNAMES.length;i++) {
			abilitiesMods[i] = (byte) getSumForModTarget(ABILITYNAMES[i]);
		}
		return abilitiesMods;
	}

	public List<String> getStatuses() {
		return statuses;
	}

	public void setStatuses(List<String> statuses) {
		this.statuses = statuses;
	}
	
	/**
	 * Keeps the list free of duplicates; setStatuses can install a list that has them.
	 */
	public void addStatus(String statuse) {
		if(!statuses.contains(statuse)) {
			statuses.add(statuse);
		}
	}
	
	public Map<String, Map<String, Integer>> getEffectsImpactedDeltaPerRound() {
		return effectsImpactedDeltaPerRound;
	}

	public void setEffectsImpactedDeltaPerRound(Map<String, Map<String, Integer>> effectsImpactedDeltaPerRound) {
		this.effectsImpactedDeltaPerRound = effectsImpactedDeltaPerRound;
	}
	
	public void clear() {
		effectsImpactedDeltaPerRound.clear();
		statuses.clear();
	}
	
	/**
	 * An unknown target sums to 0.
	 */
	public int getSumForModTarget(String modifyTarget) {
		int sum = 0;
		if(effectsImpactedDeltaPerRound.containsKey(modifyTarget)) {
			for(Integer val : effectsImpactedDeltaPerRound.get(modifyTarget).values()) {
				sum += val;
			}
		}
		return sum;
	}

	/**
	 * Values are zeroed in place, so the same inner map stays under the target with its keys
	 * intact.
	 */
	public void clearModTarget(String modifyTarget) {
		if(effectsImpactedDeltaPerRound.containsKey(modifyTarget)) {
			Map<String,Integer> thing = effectsImpactedDeltaPerRound.get(modifyTarget);
			for( Map.Entry<String, Integer> entry: thing.entrySet()) {
						entry.setValue(0);
			}
			effectsImpactedDeltaPerRound.remove(modifyTarget);
			effectsImpactedDeltaPerRound.put(modifyTarget,thing);
		} else {
			effectsImpactedDeltaPerRound.forEach((k,v)->v.forEach((a,s)->
				System.out.println("Key: "+a+" value: "+s))
					);
		}
		
	}

	/**
	 * Replaces every entry of an existing target with one entry keyed by the target name, so its
	 * sum becomes value. Unknown targets are ignored.
	 */
	public void setSumForModTarget(String modifyTarget, int value) {
		if(effectsImpactedDeltaPerRound.containsKey(modifyTarget)) {
			effectsImpactedDeltaPerRound.get(modifyTarget).clear();
			effectsImpactedDeltaPerRound.get(modifyTarget).put(modifyTarget, value);
		}		
	}

	/**
	 * AC slot names in slot order (0 natural, 1 armor, 2 shield, 3 deflection, 4 unnamed, 5 dodge),
	 * used when the rules give none.
	 */
	private static final String[] DEFAULT_AC_NAMES = {"Natural", "Armor", "Shield", "Deflection", "Unnamed", "Dodge"};
	private static final String[] DEFAULT_SAVE_NAMES = {"Fort", "Ref", "Will"};
	/**
	 * Modify target of the feature bonus to the maximum Dex bonus allowed to AC.
	 */
	public static final String MAX_DEX = "Max Dex";

	/**
	 * One sum per AC slot, named after Rules.AC.NAMES. There are always at least six slots, so
	 * callers may index any of the six standard ones. Sums are narrowed to byte.
	 */
	public byte[] getACMods() {
		String[] names = readNames("Rules.AC.NAMES", DEFAULT_AC_NAMES);
		byte[] mods = new byte[Math.max(DEFAULT_AC_NAMES.length, names.length)];
		for (int i = 0; i < names.length; i++) {
			mods[i] = (byte) getSumForModTarget(names[i]);
		}
		return mods;
	}

	/**
	 * One sum per save, in the order of Rules.Save.NAMES (its index is the save id). Sums are
	 * narrowed to byte.
	 */
	public byte[] getSaveMods() {
		String[] names = readNames("Rules.Save.NAMES", DEFAULT_SAVE_NAMES);
		byte[] mods = new byte[names.length];
		for (int i = 0; i < names.length; i++) {
			mods[i] = (byte) getSumForModTarget(names[i]);
		}
		return mods;
	}

	/**
	 * The feature bonus to the maximum Dex bonus; 0 when no effect sets one.
	 */
	public short getMaxDex() {
		return (short) getSumForModTarget(MAX_DEX);
	}

	/**
	 * The deltas of every target of the modify group, keyed by target and then by modify type.
	 * The returned map is new but holds the live inner maps. Null when no target of the group has
	 * a delta.
	 */
	public Map<String, Map<String, Integer>> getGroup(String group) {
		Map<String, Map<String, Integer>> found = new HashMap<String, Map<String, Integer>>();
		for (String target : resolveGroupTargets(group)) {
			Map<String, Integer> deltas = effectsImpactedDeltaPerRound.get(target);
			if (null != deltas) {
				found.put(target, deltas);
			}
		}
		return found.isEmpty() ? null : found;
	}

	/**
	 * Targets of a modify group: the feature library's group map (which also lists the installed
	 * skills) when the app has one, together with the rules' own list. "Skills" stands for both
	 * skill groups.
	 */
	private static List<String> resolveGroupTargets(String group) {
		LinkedHashSet<String> targets = new LinkedHashSet<String>();
		List<String> groups = "Skills".equalsIgnoreCase(group)
				? Arrays.asList(group, "Skill Rank", "Skill Misc")
				: Arrays.asList(group);
		Map<String, List<String>> library = null;
		try {
			AbstractApp app = Rules.getInstance().getAbstractApp();
			library = app.accessCommonDataSyncManager().getFeatureLibraryCommonData().getModifyGroupToTarget();
		} catch (Exception e) {
			// no app or library yet: the rules alone decide
		}
		for (String g : groups) {
			if (null != library && null != library.get(g)) {
				targets.addAll(library.get(g));
			}
			try {
				List<String> fromRules = (List<String>) Rules.getInstance().invokeMethod("Rules.ModifyGroupsAndTargets.getGroup", g);
				if (null != fromRules) {
					targets.addAll(fromRules);
				}
			} catch (Exception e) {
				// rules without modify groups
			}
		}
		if (targets.isEmpty() && "AC".equalsIgnoreCase(group)) {
			targets.addAll(Arrays.asList(DEFAULT_AC_NAMES));
			targets.add(MAX_DEX);
		}
		return new ArrayList<String>(targets);
	}

	private static String[] readNames(String path, String[] fallback) {
		try {
			String[] names = (String[]) Rules.getInstance().getFieldValue(path);
			if (null != names) {
				return names;
			}
		} catch (Exception e) {
		}
		return fallback;
	}

	public void removeStatus(String status) {
		while (statuses.remove(status)) {
			// setStatuses may have installed duplicates
		}
	}

	/**
	 * The statuses without duplicates, in the order they were first added.
	 */
	public List<String> getUniqueStatuses() {
		return new ArrayList<String>(new LinkedHashSet<String>(statuses));
	}

	/**
	 * Drops every delta but keeps the statuses.
	 */
	public void clearKeepStatus() {
		effectsImpactedDeltaPerRound.clear();
	}

	/**
	 * Sum of a target within a group. The deltas are keyed by target, so this is the target's
	 * sum; a group that has an "All Skills" target adds that sum to each of its skills.
	 */
	public int getSumForModTarget(String group, String modifyTarget) {
		int sum = getSumForModTarget(modifyTarget);
		if (null != group && group.startsWith("Skill") && !ALL_SKILLS.equalsIgnoreCase(modifyTarget)) {
			sum += getSumForModTarget(ALL_SKILLS);
		}
		return sum;
	}

	private static final String ALL_SKILLS = "All Skills";

	/**
	 * Zeroes the target's deltas, the same way as the one-argument form; the group only names
	 * where the target comes from.
	 */
	public void clearModTarget(String group, String modifyTarget) {
		if (null != modifyTarget && effectsImpactedDeltaPerRound.containsKey(modifyTarget)) {
			clearModTarget(modifyTarget);
		}
	}
}
