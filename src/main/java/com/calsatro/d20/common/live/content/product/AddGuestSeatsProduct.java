package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.LicenseRecord;
import com.calsatro.d20.common.live.content.license.UserRecord;

/**
 * Sets the number of guest seats of a Full License.
 */
public class AddGuestSeatsProduct extends LiveProduct {

	/**
	 * "gs &lt;userID&gt; &lt;licenseID&gt; &lt;guestSeats&gt;".
	 */
	public static String updateCommand(UserRecord user, LicenseRecord license, int guestSeats) {
		return "gs " + user.getUserID() + " " + license.getLicenseID() + " " + guestSeats;
	}

	@Override
	protected int definePriority() {
		return 3;
	}

	@Override
	protected boolean equalsHelper(LiveProduct lp) {
		return true;
	}
}
