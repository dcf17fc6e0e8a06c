/*
 * Admin control in a product's view that looks up a username and, on a single match, gives that
 * product to the user through the creator service by its file specifier. Several matches return
 * the shared too-many-matches text and nothing is gifted.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.UserDetails;

import java.util.List;

import javax.swing.Action;

/**
 * A username field with a Gift button that gives the product to that user without charge.
 */
final class GiftProductArea extends AbstractUserActionArea {
	private final ProductMetaData _product;

	GiftProductArea(MyProductsArea parent, ProductMetaData product) {
		super(parent.wrp(), parent.blocker());
		_product = product;
	}

	@Override
	protected Action buildAction() {
		return new GiftAction();
	}

	private class GiftAction extends UsernameAction {
		private GiftAction() {
			putValue(NAME, "Gift");
			putValue(SHORT_DESCRIPTION, "Gives this Product to the user without charging them");
		}

		@Override
		protected String msg() {
			return "Gifting...";
		}

		@Override
		protected String one(UserDetails match) {
			// The success text is returned only after the server call returns; if the call throws,
			// no message is built.
			_wrp.svcCreator().giftProductToUser(match.getID(), _product.getFileSpecifier());
			return "Gifted " + _product.getName() + " to " + match.getUsername() + ".";
		}

		@Override
		protected String many(List<UserDetails> matches) {
			return tooManyMatchesMsg(matches);
		}
	}
}
