/*
 * Represents a live product that, when fulfilled, gifts one marketplace item, named by a specifier
 * string, to a user through the creator services. fulfill rejects a blank specifier before calling
 * the services and turns each failure of the gift call into a LiveProductCommandException tied to
 * the user record, while equality and toString are both based on the specifier.
 */
package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.UserRecord;
import com.calsatro.d20server.communications.exceptions.PurchaseException;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;

import org.apache.log4j.Logger;

public class MarketplaceContentProduct extends LiveCreatorProduct {
	private final static Logger lg = Logger.getLogger(MarketplaceContentProduct.class);

	private String _specifier;

	@Deprecated
	public MarketplaceContentProduct() {
		this("");
	}

	public MarketplaceContentProduct(String specifier) {
		_specifier = specifier;
	}

	@Override
	public void fulfill(DLCCreatorServices services, UserRecord record) throws LiveProductCommandException {
		// A whitespace-only specifier counts as blank, so a product made with the no-argument
		// constructor always fails here until setSpecifier is called.
		if (_specifier.trim().isEmpty())
			throw new LiveProductCommandException(record, "No specifier to fulfill");

		try {
			services.giftProductToUser((int) record.getUserID(), _specifier);
		} catch (PurchaseException pe) {
			// Purchase errors pass their own message through; any other exception is logged with
			// its stack trace and reported with a message naming the specifier and record.
			throw new LiveProductCommandException(record, pe.getMessage());
		} catch (Exception e) {
			String msg = "Failed to gift: " + _specifier + " to: " + record;
			lg.error(msg, e);
			throw new LiveProductCommandException(record, msg);
		}

	}

	@Override
	protected int definePriority() {
		return 5;
	}

	public String getSpecifier() {
		return _specifier;
	}

	public void setSpecifier(String specifier) {
		_specifier = specifier;
	}

	@Override
	protected boolean equalsHelper(LiveProduct lp) {
		// Compares specifiers only, and casts lp, so lp must be a MarketplaceContentProduct.
		return _specifier.equals(((MarketplaceContentProduct) lp)._specifier);
	}

	@Override
	public String toString() {
		return super.toString() + '(' + _specifier + ')';
	}
}
