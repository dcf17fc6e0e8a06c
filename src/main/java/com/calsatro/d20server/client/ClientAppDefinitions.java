/*
 * Client-side launcher definitions: one launchable class, D20ServerClient, with one matching
 * description, plus the version and server key inherited from the base.
 */
package com.calsatro.d20server.client;

import com.calsatro.d20server.BasicAppDefinitions;

public class ClientAppDefinitions extends BasicAppDefinitions {

	/**
	 * Protected, so only subclasses or classes in this package can create one.
	 */
	protected ClientAppDefinitions() { }
	
	private static final String[] CLIENT_APP_CLASS_NAME = new String[] { D20ServerClient.class.getName() };
	private static final String[] CLIENT_APP_DESC = new String[] { "D20Server Client" };
	
	public final String[] getAppClassNames() {
		return CLIENT_APP_CLASS_NAME;
	}
	
	public final String[] getAppDescriptions() {
		return CLIENT_APP_DESC;
	}
	
}
