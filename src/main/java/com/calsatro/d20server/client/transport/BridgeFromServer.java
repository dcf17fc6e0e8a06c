package com.calsatro.d20server.client.transport;

import com.calsatro.d20server.communications.interfaces.UpdateHandler;
import com.calsatro.d20server.communications.messages.GoldPurchaseUpdate;
import com.calsatro.d20server.communications.messages.LicenseDetails;

/**
 * Provides the flow of information from the server back into client code
 */
public class BridgeFromServer implements UpdateHandler {

	/**
	 * Stays null until setUpdateHandler is called. An update delivered before that throws
	 * NullPointerException.
	 */
	UpdateHandler _handlerToBridge;
	
	
	/**
	 * Sets the handler for new purchase information to be delivered to
	 * @param handler Delivers {@link LicenseDetails} to the provider of the handler
	 */
	public void setUpdateHandler(UpdateHandler handler) {
		// Replaces any earlier handler. Only the most recent one receives later updates.
		_handlerToBridge = handler;
	}
	
	
	
	@Override
	public void handleNewLicensePurchased(LicenseDetails newLicenseInfo) {
		// Forwards the update unchanged, on the caller's thread.
		_handlerToBridge.handleNewLicensePurchased(newLicenseInfo);
	}
	
	@Override
	public void handleNewGoldPurchased(GoldPurchaseUpdate goldUpdate) {
		_handlerToBridge.handleNewGoldPurchased(goldUpdate);
	}
}
