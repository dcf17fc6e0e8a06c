package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.LicenseRecord;
import com.calsatro.d20.common.live.content.license.UserRecord;

/**
 * Turns a user's Player License into a Full License.
 */
public class UpgradePlayerLicenseProduct extends LiveProduct {

	/**
	 * "ul &lt;userID&gt; &lt;licenseID&gt;" for the user's first Player License.
	 */
	public String declareCommand(UserRecord record) throws LiveProductCommandException {
		for (LicenseRecord license : record.getLicenses())
			if (license.isPlayer() && !license.isTrial())
				return "ul " + record.getUserID() + " " + license.getLicenseID();
		throw new LiveProductCommandException(record, "No Player License to upgrade");
	}

	@Override
	protected int definePriority() {
		return 2;
	}

	@Override
	protected boolean equalsHelper(LiveProduct lp) {
		return true;
	}
}
