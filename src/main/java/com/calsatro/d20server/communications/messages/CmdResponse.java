package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * The text an admin command answered with, and the continuation when it waits for more input.
 */
public class CmdResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _response;
	private final CmdContinuation _continuation;

	public CmdResponse(String response) {
		this(response, null);
	}

	public CmdResponse(String response, CmdContinuation continuation) {
		_response = response;
		_continuation = continuation;
	}

	public String getResponse() {
		return _response;
	}

	public CmdContinuation getContinuation() {
		return _continuation;
	}

	@Override
	public String toString() {
		return _response + (_continuation != null ? " (continues)" : "");
	}
}
