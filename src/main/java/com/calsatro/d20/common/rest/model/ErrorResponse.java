package com.calsatro.d20.common.rest.model;

/**
 * Body of an error reply, written as {"code": ..., "message": ...}.
 */
public class ErrorResponse {

	private final String code;
	private final String message;

	public ErrorResponse(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
