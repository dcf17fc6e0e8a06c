package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.messages.GoldPurchaseUpdate;
import com.calsatro.d20server.communications.messages.LicenseDetails;

/**
 * Callbacks the server makes on a logged-on client when a purchase completes.
 */
public interface UpdateHandler extends com.calsatro.userdb.communications.interfaces.UpdateHandler {
	void handleNewLicensePurchased(LicenseDetails newLicenseInfo);

	void handleNewGoldPurchased(GoldPurchaseUpdate goldUpdate);
}
