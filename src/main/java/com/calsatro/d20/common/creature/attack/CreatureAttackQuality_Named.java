package com.calsatro.d20.common.creature.attack;

/**
 * A quality known only by its name, as damage keeps its qualities. It equals the dedicated
 * quality class of the same name (equality is by name), so it can be looked up in, or compared
 * with, sets of those.
 */
public class CreatureAttackQuality_Named extends CreatureAttackQuality {
	private static final long serialVersionUID = 1L;

	private final String _name;

	public CreatureAttackQuality_Named(String name) {
		_name = null == name ? "" : name;
	}

	@Override
	public String declareName() {
		return _name;
	}

	/**
	 * Sneak attack dice are not multiplied on a critical hit, like CreatureAttackQuality_Sneak.
	 */
	@Override
	public boolean multipliesOnCrit() {
		return !new CreatureAttackQuality_Sneak().declareName().equalsIgnoreCase(_name);
	}
}
