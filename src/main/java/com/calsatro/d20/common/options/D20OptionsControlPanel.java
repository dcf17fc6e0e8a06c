package com.calsatro.d20.common.options;

/**
 * Drives the initiative commands of an app (Done, Charge, Ready, Delay).
 */
public abstract class D20OptionsControlPanel {

	/**
	 * Hands the app's actions for the four commands to the combat command bar.
	 */
	public abstract void intializeCombatCommands();

	/**
	 * @param command one of the command names, which are also the button labels
	 */
	protected static String resolveTooltip(String command) {
		if ("Done".equals(command))
			return "End the current creature's turn";
		if ("Charge".equals(command))
			return "The current creature charges";
		if ("Ready".equals(command))
			return "The current creature readies an action";
		if ("Delay".equals(command))
			return "The current creature delays its turn";
		return command;
	}
}
