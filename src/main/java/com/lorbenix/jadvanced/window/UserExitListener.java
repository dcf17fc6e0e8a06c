package com.lorbenix.jadvanced.window;

/**
 * Told when the user asks to leave the application.
 */
public interface UserExitListener {

	void attemptExit();
}
