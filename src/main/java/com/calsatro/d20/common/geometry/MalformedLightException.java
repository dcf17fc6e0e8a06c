/*
 * A checked exception that carries only a message.
 */
package com.calsatro.d20.common.geometry;

public class MalformedLightException extends Exception {
	public MalformedLightException(String message) {
		super(message);
	}
}
