/*
 * Holds one license parsed from a line of admin command output: its numeric ID, guest-seat count
 * and expiry text. The trial and player kinds are derived from these values, and the private
 * constructor means extractRecord is the only way to build one.
 */
package com.calsatro.d20.common.live.content.license;

import org.apache.log4j.Logger;

/**
 * Java representation of a license record.
 * Comes with a helper method to decode: extractRecord().
 * 
 */
public final class LicenseRecord {
	private static final Logger lg = Logger.getLogger(LicenseRecord.class);

	private static final String ID = "ID: ";
	private static final String NUM_GUESTS = "numGuests: ";
	private static final String EXPIRE = "expire: ";
	private static final String EXPIRED = "(*Expired)";

	protected final long _licenseID;
	protected final int _numGuests;

	protected final String _expires;

	private LicenseRecord(long licenseID, int numGuests, String expires) {
		this._licenseID = licenseID;
		this._numGuests = numGuests;
		this._expires = expires;
	}

	public boolean isTrial() {
		// Any expiry text other than the exact string "Never expires" counts as a trial.
		return !"Never expires".equals(_expires);
	}

	public boolean isPlayer() {
		// Zero guest seats marks a player license; a line with no guest field also ends up here.
		return _numGuests == 0;
	}

	static LicenseRecord extractRecord(String input) {
		lg.debug("Extracting record from: " + input);

		int index = input.indexOf(ID);
		int end = input.indexOf(']');
		// For "[ID: 42] numGuests: 3, expire: Never expires" this takes the text between "ID: "
		// and the first ']', giving 42, so the ']' must follow the ID.
		long licenseID = Long.parseLong(input.substring(index + ID.length(), end).trim());

		index = input.indexOf(NUM_GUESTS);
		int numGuests = 0;
		if (index > -1) {
			// Cutting input here means the expiry search below only looks past the guest count.
			input = input.substring(index + NUM_GUESTS.length());
			end = input.indexOf(',');
			numGuests = Integer.parseInt(input.substring(0, end));
		}

		index = input.indexOf(EXPIRE);
		String expires = input.substring(index + EXPIRE.length()).trim();

		return new LicenseRecord(licenseID, numGuests, expires);
	}

	public long getLicenseID() {
		return _licenseID;
	}

	public int getNumGuests() {
		return _numGuests;
	}

	public String getExpires() {
		return _expires;
	}
}
