/*
 * Holds up to three sections of a loaded manifest (a manifest string, an ownership map keyed by
 * short ids, and encrypted credentials), each paired with a companion digest string. Each setter
 * stores a value and its digest together, so the two stay in step. The has methods report presence
 * only from the value.
 */
package com.calsatro.res;

import java.io.Serializable;
import java.util.Map;

/**
 * This is a parcel of all that could possibly be loaded from the manifest.dat file
 */
public class ManifestData implements Serializable {
	private String _manifest, _manifestMD5;
	private Map<Short, String> _ownership;
	private String _ownershipMD5;
	private EncryptedEntityKeyCredentials _credentials;
	private String _credentialsMD5;

	/**
	 * Presence depends only on the value being non-null; a stored digest alone does not count.
	 */
	public boolean hasManifest() {
		return _manifest != null;
	}

	public boolean hasCredentials() {
		return _credentials != null;
	}

	public boolean hasOwnership() {
		return _ownership != null;
	}

	public String getManifest() {
		return _manifest;
	}

	public String getManifestMD5() {
		return _manifestMD5;
	}

	public Map<Short, String> getOwnership() {
		return _ownership;
	}

	public String getOwnershipMD5() {
		return _ownershipMD5;
	}

	public EncryptedEntityKeyCredentials getCredentials() {
		return _credentials;
	}

	public String getCredentialsMD5() {
		return _credentialsMD5;
	}

	/**
	 * Passing a null manifest clears presence, and hasManifest then returns false whatever digest
	 * is given.
	 */
	public void setManifest(final String manifest, final String md5) {
		_manifest = manifest;
		_manifestMD5 = md5;
	}

	/**
	 * The map reference is kept as given, so later changes to it by the caller show through
	 * getOwnership.
	 */
	public void setOwnership(final Map<Short, String> ownership, final String md5) {
		_ownership = ownership;
		_ownershipMD5 = md5;
	}

	public void setCredentials(final EncryptedEntityKeyCredentials credentials, final String md5) {
		_credentials = credentials;
		_credentialsMD5 = md5;
	}
}
