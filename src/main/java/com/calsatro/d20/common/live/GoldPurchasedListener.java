package com.calsatro.d20.common.live;

import com.calsatro.d20server.communications.messages.GoldPurchaseUpdate;

/**
 * Told when the live server reports that gold was bought for the logged-on account.
 */
public interface GoldPurchasedListener {
	void handleNewGoldPurchased(GoldPurchaseUpdate goldUpdate);
}
