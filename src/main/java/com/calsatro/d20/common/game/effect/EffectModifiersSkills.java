/*
 * Holds per-skill score modifiers in a map keyed by skill name, where a null key stands for all
 * skills and is displayed as ALL_SKILLS. pokeModifier stores or replaces entries, peekModifier
 * reads one, and peekModifiedSkills lists the keys in sorted order for display.
 */
package com.calsatro.d20.common.game.effect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EffectModifiersSkills implements EffectConstants, Serializable {

	/**
	 * a skill value representing all skills.
	 */
	public static final String ALL_SKILLS = "All Skills";

	private Map<String, EffectScoreModifier> _map;

	public EffectModifiersSkills() {
		super();
		this._map = new HashMap<String, EffectScoreModifier>();
	}

	public EffectScoreModifier peekModifier( String skill ) {
		return this._map.get( skill );
	}

	/**
	 * Replaces any earlier modifier for the same skill. An unnamed modifier takes the skill as its
	 * name, so the modifier must not be null.
	 */
	public void pokeModifier( String skill, EffectScoreModifier modifier ) {

		if( modifier.getName() == null || modifier.getName().isEmpty()) {
			modifier.setName( skill );
		}
		this._map.put( skill, modifier );
	}

	public void clear() {
		this._map.clear();
	}

	public List<String> peekModifiedSkills() {
		// Sorted copy, a null key (shown as ALL_SKILLS) first; changing it does not affect the map.
		ArrayList<String> skills = new ArrayList<String>( this._map.keySet() );
		Collections.sort( skills, Comparator.nullsFirst( Comparator.<String>naturalOrder() ) );
		return skills;
	}

	/**
	 * Returns the live map, so changes made through it alter this object.
	 */
	@Deprecated
	public Map<String, EffectScoreModifier> getMap() {
		return this._map;
	}

	@Deprecated
	public void setMap( Map<String, EffectScoreModifier> map ) {
		this._map = map;
	}
}
