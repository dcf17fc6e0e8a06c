package com.calsatro.res;

/**
 * Holds the decryption credentials a client received from the server, with their checksum, so a
 * manifest request only brings them again when they changed.
 */
public interface CredentialContainer {
	void updateCredentials(EncryptedEntityKeyCredentials creds, String md5);

	String getCredentialsMD5();
}
