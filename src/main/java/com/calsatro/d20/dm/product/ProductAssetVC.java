package com.calsatro.d20.dm.product;

import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * One tab of the product card: the assets of one kind the Product contains. Its listeners hear an
 * action whenever the user changes the assets.
 *
 * @param <T> the assets as the blueprint holds them
 */
abstract class ProductAssetVC<T> extends D20AbstractMVC {
	private ManageProductCard _card;

	/**
	 * Runs off the event thread, once the view is built.
	 */
	final void init(ManageProductCard card, ProductBlueprintModel blueprint) throws UserVisibleException {
		_card = card;
		initAdditional(card.peekWRP().peekDM(), blueprint);
	}

	/**
	 * Shows the blueprint's assets; runs off the event thread.
	 */
	abstract void initAdditional(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException;

	protected abstract T readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException;

	protected abstract void writeToBlueprint(ProductBlueprintModel blueprint);

	abstract boolean isEmpty();

	abstract int size();

	/**
	 * The singular name of the asset kind, e.g. "Map".
	 */
	protected abstract String peekType();

	protected final ManageProductCard peekCard() {
		return _card;
	}

	protected final ProductPublisherWRP peekWRP() {
		return _card.peekWRP();
	}

	protected final DM peekDM() {
		return peekWRP().peekDM();
	}

	/**
	 * A listener that tells this view's listeners about the action, e.g. for a check box.
	 */
	protected final ActionListener useAsActionListener() {
		return ae -> notifyActionListeners(ae);
	}

	protected final void notifyAssetsChanged() {
		notifyActionListeners(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "assetsChanged"));
	}
}
