package com.calsatro.d20.common.creature.attack;

/**
 * Builds attack styles from their names, as shown in choosers.
 */
public final class CreatureAttackStyleFactory {
	private CreatureAttackStyleFactory() {
	}

	private static CreatureAttackStyle[] buildAll() {
		return new CreatureAttackStyle[] {
				new CreatureAttackStyle_1Hand(),
				new CreatureAttackStyle_2Hand(),
				new CreatureAttackStyle_OffHand(),
				new CreatureAttackStyle_Bow(),
				new CreatureAttackStyle_Bullet(),
				new CreatureAttackStyle_Crossbow(),
				new CreatureAttackStyle_Ray(),
				new CreatureAttackStyle_Thrown(),
				new CreatureAttackStyle_Touch() };
	}

	/**
	 * Every style name, one-handed first.
	 */
	public static final String[] NAMES;

	static {
		CreatureAttackStyle[] all = buildAll();
		NAMES = new String[all.length];
		for (int i = 0; i < all.length; i++)
			NAMES[i] = all[i].declareName();
	}

	/**
	 * A new style of the given name (ignoring case); an unknown or null name gives one-handed.
	 */
	public static CreatureAttackStyle get(String name) {
		for (CreatureAttackStyle style : buildAll()) {
			if (style.declareName().equalsIgnoreCase(name))
				return style;
		}
		return new CreatureAttackStyle_1Hand();
	}
}
