/*
 * Client launcher definitions listing one application, UserDBClient, with its description.
 */
package com.calsatro.userdb.client;

import com.calsatro.userdb.BasicAppDefinitions;

public class ClientAppDefinitions extends BasicAppDefinitions {
	
	protected ClientAppDefinitions() {
		// do nothing
	}

	/**
	 * Parallel to CLIENT_APP_DESC: the same index names and describes the same application.
	 */
	private static final String[] CLIENT_APP_CLASS_NAME = {
		UserDBClient.class.getName()
	};

	private static final String[] CLIENT_APP_DESC = {
		"CalsaTro UserDB Client"
	};
	
	@Override
	public final String[] getAppClassNames() {
		return CLIENT_APP_CLASS_NAME;
	}

	@Override
	public final String[] getAppDescriptions() {
		return CLIENT_APP_DESC;
	}
}
