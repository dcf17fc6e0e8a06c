package com.calsatro.d20.common.actor;

/**
 * The judge (game master) as actor.
 */
public final class D20Actor_Judge {
	private D20Actor_Judge() {
	}

	/**
	 * For example "Judge Alice".
	 */
	public static String formatJudgeName(String username) {
		return "Judge " + username;
	}
}
