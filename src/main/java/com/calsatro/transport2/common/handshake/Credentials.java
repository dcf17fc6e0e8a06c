/*
 * Holds a username and its encoded password, and is built only through createCredentials, so the
 * clear password is digested before anything is stored. The handshake writes both getter values
 * into its sealed logon data.
 */
package com.calsatro.transport2.common.handshake;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * A username with its encoded password. The clear password never leaves createCredentials.
 */
public class Credentials implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _username;
	private final String _encodedPassword;

	private Credentials(String username, String encodedPassword) {
		_username = username;
		_encodedPassword = encodedPassword;
	}

	public static Credentials createCredentials(String username, String password) {
		return new Credentials(username, encodePassword(username, password));
	}

	/**
	 * SHA-256 hex of the lower-cased username and the password, so equal passwords of different
	 * users encode differently.
	 */
	public static String encodePassword(String username, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Lower-casing with Locale.ROOT gives the same bytes whatever the default locale is,
			// so "Alice" and "alice" with one password encode identically.
			md.update(username.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
			// The separator keeps user "ab" with password "c" apart from user "a" with password
			// "bc". Without it, both pairs would hash the same bytes.
			md.update((byte) ':');
			md.update(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(64);
			// Each byte is masked to 0..255 and written as two hex digits, so the 32-byte digest
			// becomes 64 characters.
			for (byte b : md.digest())
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (Exception e) {
			throw new IllegalStateException("Unable to encode password", e);
		}
	}

	public String getUsername() {
		return _username;
	}

	public String getEncodedPassword() {
		return _encodedPassword;
	}

	@Override
	public String toString() {
		return "Credentials (" + _username + ")";
	}
}
