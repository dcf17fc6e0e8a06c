/*
 * Holds the display labels for damage-visibility settings as string constants, plus an array
 * gathering them.
 */
package com.calsatro.d20.dm.options;

public interface DamageReveal {
	public static final String ALL = "All";
	public static final String DEAD_OR_DYING = "Team + dead or dying";
	public static final String PLAYER_AND_TEAM = "Player owned and team";
	public static final String PLAYER = "Player owned";
	public static final String JUDGE = "GM only";
	public static final String NONE = "None";

	/**
	 * Lists all six labels in the same order as the constants above.
	 */
	public static final String[] CHOICES = { ALL, DEAD_OR_DYING,
			PLAYER_AND_TEAM, PLAYER, JUDGE, NONE };
}
