package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * Sent back with an admin command that needs the user's answer before it can go on.
 */
public class CmdContinuation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _prompt;
	private String _response;

	public CmdContinuation(String prompt) {
		_prompt = prompt;
	}

	public String getPrompt() {
		return _prompt;
	}

	public String getResponse() {
		return _response;
	}

	public void setResponse(String response) {
		_response = response;
	}
}
