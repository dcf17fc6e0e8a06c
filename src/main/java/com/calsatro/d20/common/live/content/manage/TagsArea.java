/*
 * Shows the tags of the product chosen in a SelectedProductArea, and adds or removes tags in the
 * MarketplaceModel at once. Choosing another product fires a change that rebuilds the list through
 * updateTags. Both buttons also call updateTags after an edit, so the list follows the model for
 * the current product.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserCancelledException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Edits the tags of one product at a time. Changes go straight into the model.
 */
final class TagsArea extends JComponent {
	private static final long serialVersionUID = 1L;

	private final MarketplaceModel _model;
	private final SelectedProductArea _product;
	private final DefaultListModel<String> _tags = new DefaultListModel<>();
	private final JList<String> _list;

	TagsArea(MarketplaceModel model) {
		_model = model;
		_product = new SelectedProductArea("Product", null, model);
		// Without this listener the list would keep showing the previous product's tags.
		_product.addChangeListener(ce -> updateTags());

		_list = new JList<>(_tags);
		_list.setVisibleRowCount(4);

		JComponent areaButtons = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		areaButtons.add(LAF.Button.common(new AbstractAction("Add Tag...") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				MarketplaceProductModel product = _product.peekProduct();
				if (null == product) {
					D20LF.Dlg.showError(TagsArea.this, "Please choose a Product first.");
					return;
				}
				// The known tags are sorted in a copy and shown in the prompt only as a hint,
				// since the prompt accepts any text.
				List<String> known = new ArrayList<>(_model.peekTags());
				Collections.sort(known);
				try {
					String tag = D20LF.Dlg.showPromptForText(TagsArea.this, "Tag (known: " + String.join(", ", known) + ")", "", 16).trim();
					// Blank input adds nothing. Cancelling returns early and skips the refresh.
					if (!tag.isEmpty())
						_model.pokeTags(product.getId(), Collections.singletonList(tag));
				} catch (UserCancelledException uce) {
					return;
				}
				updateTags();
			}
		}));
		areaButtons.add(LAF.Button.common(new AbstractAction("Remove Tag") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				MarketplaceProductModel product = _product.peekProduct();
				String tag = _list.getSelectedValue();
				// Does nothing unless both a product and a listed tag are selected.
				if (null != product && null != tag) {
					_model.removeTag(product.getId(), tag);
					updateTags();
				}
			}
		}));

		JComponent areaTags = LAF.Area.clear(2, 0);
		areaTags.add(LAF.Area.sPane(_list), BorderLayout.CENTER);
		areaTags.add(LAF.Area.Hugging.top(areaButtons), BorderLayout.EAST);

		setBorder(D20LF.Brdr.titled("Tags"));
		setLayout(new BorderLayout(0, 2));
		add(_product.getView(), BorderLayout.NORTH);
		add(areaTags, BorderLayout.CENTER);
	}

	private void updateTags() {
		_tags.clear();
		MarketplaceProductModel product = _product.peekProduct();
		// With no product chosen, the list stays empty.
		if (null == product)
			return;
		List<String> tags = _model.peekTags(product.getId());
		Collections.sort(tags);
		for (String tag : tags)
			_tags.addElement(tag);
	}
}
