/*
 * Describes a skill by name, ability index and group, and can be built from a line split on "|"
 * into name, ability name and group. The ability name is matched case-insensitively against an
 * ability-name array read from Rules and stored as its index, with 127 marking an unknown ability.
 * spawn creates a GenericSkill with the same three values. Equality and hashing use all three
 * values, while ordering uses the name only.
 */
package com.calsatro.d20.common.game.skill;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.calsatro.d20.common.Rules;

import java.io.Serializable;
import java.util.StringTokenizer;

public class GenericSkillTemplate extends Feature implements Comparable, Serializable {

	private static final long serialVersionUID = -993384654749463980L;

	public static final String DELIMITER = "|";

	private byte _ability;
	private String _group;

	public GenericSkillTemplate(String name, byte ability, String group) {
		this.name = name;
		_ability = ability;
		_group = group;
		featureType = "Skill";
	}

	/**
	 * StringTokenizer drops empty tokens, so "Climb||Athletics" yields two tokens and "Athletics"
	 * is decoded as the ability, likely giving 127. Missing ability or group tokens leave the
	 * field defaults of 0 and null. An empty string makes nextToken throw, which becomes
	 * MalformedSkillException. Only the group is trimmed here.
	 */
	public GenericSkillTemplate(String encoded)
			throws MalformedSkillException {
		StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);

		featureType = "Skill";

		try {
			setName(sToke.nextToken());
		} catch (Exception e) {
			throw new MalformedSkillException("Aborted because encoded missing first token (Name)");
		}

		if (sToke.hasMoreTokens())
			setAbility(decodeAbility(sToke.nextToken()));

		if (sToke.hasMoreTokens())
			setGroup(sToke.nextToken().trim());
	}

	public GenericSkill spawn() {
		return new GenericSkill(name, _ability, _group);
	}

	/**
	 * If the Rules lookup fails, names stays empty and the loop falls through to 127. A match
	 * returns its array position, so the second name gives 1.
	 */
	protected byte decodeAbility(String ability) {
		String[] names = new String[0];

		try {
			names = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (byte i = 0; i < names.length; i++)
			if (names[i].equalsIgnoreCase(ability))
				return i;

		// unknown ability
		return 127;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAbility(byte ability) {
		_ability = ability;
	}

	public byte getAbility() {
		return _ability;
	}

	public void setGroup(String group) {
		_group = group;
	}

	public String getGroup() {
		return _group;
	}

	/**
	 * If the Rules lookup fails, abil stays empty, so the result looks like "Climb ()".
	 */
	public String toString() {
		String abil = "";

		try {
			abil = (String) Rules.getInstance().invokeMethod("Rules.Ability.getName", new Object[]{Byte.valueOf(_ability)});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return name + " (" + abil + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof GenericSkillTemplate)) return false;

		GenericSkillTemplate that = (GenericSkillTemplate) o;

		if (_ability != that._ability) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		return _group != null ? _group.equals(that._group) : that._group == null;

	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (int) _ability;
		result = 31 * result + (_group != null ? _group.hashCode() : 0);
		return result;
	}

	/**
	 * Compares names case-sensitively and treats any non-template argument as equal.
	 */
	public int compareTo(Object o) {
		if (o instanceof GenericSkillTemplate)
			return name.compareTo(((GenericSkillTemplate) o).name);
		else
			return 0;
	}

	/**
	 * Uses the same 127 unknown-ability marker as decodeAbility.
	 */
	protected GenericSkillTemplate() {
		name = "?";
		_ability = 127;
		featureType = "Skill";
	}

}
