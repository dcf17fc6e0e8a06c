/*
 * Flattens an EffectModifiers object into sorted lists of its EffectScoreModifier entries. Each
 * group getter reads one sub-object (attack, armor class, saves, skills, HP or abilities) and
 * returns its entries sorted by their natural order. getListEffectsModifiers joins all six groups
 * and sorts the whole list again, and getNotNullEffectModifiers then keeps only entries whose
 * modifier is nonzero. Every returned list is newly built, though its elements are the same
 * modifier objects the source holds.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.converter;

import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EffectModifiersToListConverter {

	
	/**
	 * Filters by modifier value, not by null: an entry with modifier 0 is dropped, while negative
	 * and positive ones stay, so from 25 entries of which 20 are 0, five remain. The filter keeps
	 * the already sorted order.
	 */
	public static List<EffectScoreModifier> getNotNullEffectModifiers(EffectModifiers effectModifiers){
		List<EffectScoreModifier> effects=getListEffectsModifiers(effectModifiers);
		List<EffectScoreModifier> result= new ArrayList<EffectScoreModifier>();
		for (EffectScoreModifier effectScoreModifier : effects) {
			if(effectScoreModifier.getModifier()!=0){
				result.add(effectScoreModifier);
			}
		}
		Collections.sort(result);
		return result;
	}
	
	/**
	 * The group order sets only the insertion order, since the final sort decides the result;
	 * because Collections.sort is stable, entries that compare equal keep it. The fixed groups
	 * give 25 entries (3 attack, 10 armor class, 3 saves, 3 HP, 6 abilities) plus one per skill,
	 * so four skills yield 29.
	 */
	public static List<EffectScoreModifier> getListEffectsModifiers(EffectModifiers effectModifiers){
		List<EffectScoreModifier> effects= new ArrayList<EffectScoreModifier>();
		effects.addAll(getAttackModifiers(effectModifiers));
		effects.addAll(getACModifiers(effectModifiers));
		effects.addAll(getSavingThrowModifiers(effectModifiers));
		effects.addAll(getSkillModifiers(effectModifiers));
		effects.addAll(getHPModifiers(effectModifiers));
		effects.addAll(getAbilityModifiers(effectModifiers));
		Collections.sort(effects);
		return effects;
	}
	

	public static List<EffectScoreModifier> getAttackModifiers(EffectModifiers effectModifiers){
		List<EffectScoreModifier> effects= new ArrayList<EffectScoreModifier>();
		// The sub-object is used without a null check, so getAttackModifiers() must return an
		// object; the same holds for each group getter below.
		effects.add(effectModifiers.getAttackModifiers().getDamageModifier());
		effects.add(effectModifiers.getAttackModifiers().getToHitModifier());
		effects.add(effectModifiers.getAttackModifiers().getGrappleModifier());	
		Collections.sort(effects);
		return effects;
	}
	


	public static List<EffectScoreModifier> getSavingThrowModifiers(EffectModifiers effectModifiers){
		List<EffectScoreModifier> effects= new ArrayList<EffectScoreModifier>();
		effects.add(effectModifiers.getSavingThrowModifiers().accessFortSave());
		effects.add(effectModifiers.getSavingThrowModifiers().accessReflexSave());
		effects.add(effectModifiers.getSavingThrowModifiers().accessWillSave());			
		Collections.sort(effects);
		return effects;
	}
	
	
	public static List<EffectScoreModifier> getHPModifiers(EffectModifiers effectModifiers){
		List<EffectScoreModifier> effects= new ArrayList<EffectScoreModifier>();
		effects.add(effectModifiers.getHPModifiers().getBonusHP());
		effects.add(effectModifiers.getHPModifiers().getFastHeal());
		effects.add(effectModifiers.getHPModifiers().getTempHP());
		Collections.sort(effects);
		return effects;
	}
	
	public static List<EffectScoreModifier> getSkillModifiers(EffectModifiers effectModifiers){
		List<EffectScoreModifier> effects= new ArrayList<EffectScoreModifier>();
		// Takes every value of the skill map, so the count varies and an empty map gives an empty
		// list; the skill keys are not kept.
		effects.addAll(effectModifiers.getSkillModifiers().getMap().values());
		Collections.sort(effects);
		return effects;
	}
	
	public static List<EffectScoreModifier> getAbilityModifiers(EffectModifiers effectModifiers){
		List<EffectScoreModifier> effects= new ArrayList<EffectScoreModifier>();
		effects.add(effectModifiers.getAbilityScoresModifiers().accessChr());
		effects.add(effectModifiers.getAbilityScoresModifiers().accessCon());
		effects.add(effectModifiers.getAbilityScoresModifiers().accessDex());
		effects.add(effectModifiers.getAbilityScoresModifiers().accessInt());
		effects.add(effectModifiers.getAbilityScoresModifiers().accessStr());
		effects.add(effectModifiers.getAbilityScoresModifiers().accessWis());
		Collections.sort(effects);
		return effects;
	}
	
	public static List<EffectScoreModifier> getACModifiers(EffectModifiers effectModifiers){
		List<EffectScoreModifier> effects= new ArrayList<EffectScoreModifier>();
		effects.add(effectModifiers.getACModifiers().getArmorModifier());
		effects.add(effectModifiers.getACModifiers().getDeflectionModifier());
		effects.add(effectModifiers.getACModifiers().getDodgeModifier());
		effects.add(effectModifiers.getACModifiers().getLuckModifier());
		effects.add(effectModifiers.getACModifiers().getNaturalModifier());
		effects.add(effectModifiers.getACModifiers().getShieldModifier());
		effects.add(effectModifiers.getACModifiers().getUnnamedModifier());	
		// Only the first three slots of the custom array are read: the array needs at least three
		// elements or an ArrayIndexOutOfBoundsException is thrown, and slots past index 2 are left
		// out.
		effects.add(effectModifiers.getACModifiers().getCustomModifier()[0]);	
		effects.add(effectModifiers.getACModifiers().getCustomModifier()[1]);
		effects.add(effectModifiers.getACModifiers().getCustomModifier()[2]);
		Collections.sort(effects);
		return effects;
	}
	
	public static List<EffectScoreModifier> getDelataHPModifiers(EffectModifiers effectModifiers){
		return null;
	}
}
