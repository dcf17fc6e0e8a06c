/*
 * Checks that a product whose required version adds one more part after the running D20.VERSION is
 * refused with a UserVisibleException, so the user is asked to upgrade.
 */
package com.calsatro.d20.common.live.market;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.d20.D20;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserVisibleException;

import org.junit.jupiter.api.Test;

class MarketSlaveViewTest {

	@Test
	void productNeedingALaterPatchLevelAsksForAnUpgrade() {
		// The running version with one more part, e.g. 3.8.0 against 3.8.0.1.
		ProductMetaData product = new ProductMetaData("spec", "Product", "Maps", 0, "", "Publisher", "", "", 1, D20.VERSION + ".1");
		assertThrows(UserVisibleException.class, () -> MarketSlaveView.verifyVersionIsSufficient(product));
	}
}
