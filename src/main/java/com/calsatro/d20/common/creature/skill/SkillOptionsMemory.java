package com.calsatro.d20.common.creature.skill;

import com.calsatro.d20.common.dice.Dice;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's options for a skill use: a flat bonus, extra dice, the DC to beat and how the check
 * is made (targeted at someone, challenged by an opposed roll, passive or persistent). The flags
 * live in a property map so the card can switch one without building a new memory.
 */
public class SkillOptionsMemory implements Serializable {
	private static final long serialVersionUID = -6447530061837590842L;

	public static final String TARGETED = "isTargeted";
	public static final String CHALLENGED = "isChallenged";
	public static final String PASSIVE = "isPassive";
	public static final String PERSISTENT = "isPersistent";

	private final int _bonus;
	private final Dice _dice;
	private final int _dc;
	private final HashMap<String, Boolean> _properties;

	/**
	 * No bonus, no dice (0d6), DC 10 and every flag off.
	 */
	public SkillOptionsMemory() {
		this(0, new Dice(0, 6), 10, false, false, false, false);
	}

	public SkillOptionsMemory(int bonus, Dice dice, int dc, boolean isTargeted, boolean isChallenged, boolean isPassive, boolean isPersistent) {
		_bonus = bonus;
		_dice = dice;
		_dc = dc;
		_properties = new HashMap<String, Boolean>();
		_properties.put(TARGETED, isTargeted);
		_properties.put(CHALLENGED, isChallenged);
		_properties.put(PASSIVE, isPassive);
		_properties.put(PERSISTENT, isPersistent);
	}

	public int getBonus() {
		return _bonus;
	}

	public Dice getDice() {
		return _dice;
	}

	public int getDC() {
		return _dc;
	}

	/**
	 * The live map of flags, so changes made through it are seen by the is... methods.
	 */
	public Map<String, Boolean> getProperties() {
		return _properties;
	}

	private boolean flag(String key) {
		Boolean value = _properties.get(key);
		return null != value && value;
	}

	public boolean isTargeted() {
		return flag(TARGETED);
	}

	public boolean isChallenged() {
		return flag(CHALLENGED);
	}

	public boolean isPassive() {
		return flag(PASSIVE);
	}

	public boolean isPersistent() {
		return flag(PERSISTENT);
	}
}
