package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.Rules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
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
	
	
}
