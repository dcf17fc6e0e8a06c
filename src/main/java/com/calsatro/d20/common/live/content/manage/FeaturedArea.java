/*
 * Edits the featured product ids as an ordered list. Add opens a chooser over the model's
 * products, Remove deletes the selected row, and Up and Down move it one step. Each row shows the
 * product name and id, looked up in the model's product map by the id's string form. Edits live in
 * the list model until commit copies them, in order, into the model's featured list.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Edits the ordered list of featured products.
 */
final class FeaturedArea extends JComponent {
	private static final long serialVersionUID = 1L;

	private final MarketplaceModel _model;
	private final DefaultListModel<Integer> _ids = new DefaultListModel<>();
	private final JList<Integer> _list;

	FeaturedArea(MarketplaceModel model) {
		_model = model;
		// The ids are copied into the list model, so the model's featured list is untouched until
		// commit.
		for (Integer id : model.getFeatured())
			_ids.addElement(id);

		_list = new JList<>(_ids);
		_list.setVisibleRowCount(6);
		_list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The product map is keyed by the id as a string. An id with no matching product
				// shows as "? (42)".
				MarketplaceProductModel product = _model.getProducts().get(String.valueOf(value));
				String text = null != product ? product.getName() + " (" + value + ')' : "? (" + value + ')';
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});

		JComponent areaButtons = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		areaButtons.add(LAF.Button.common(new AbstractAction("Add...") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				MarketplaceProductChooserWRP wrp = new MarketplaceProductChooserWRP(_model.getProducts());
				wrp.showDialog(FeaturedArea.this);
				if (!wrp.isCancelled()) {
					Integer id = Integer.valueOf(wrp.peekSelected().getId());
					// Add never creates a duplicate: choosing an id already in the list does
					// nothing.
					if (!_ids.contains(id))
						_ids.addElement(id);
				}
			}
		}));
		areaButtons.add(LAF.Button.common(new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				int i = _list.getSelectedIndex();
				// With no selection the index is -1, and nothing is removed.
				if (i >= 0)
					_ids.remove(i);
			}
		}));
		areaButtons.add(LAF.Button.common(new MoveAction("Up", -1)));
		areaButtons.add(LAF.Button.common(new MoveAction("Down", 1)));

		setBorder(D20LF.Brdr.titled("Featured Products"));
		setLayout(new BorderLayout(2, 0));
		add(LAF.Area.sPane(_list), BorderLayout.CENTER);
		add(LAF.Area.Hugging.top(areaButtons), BorderLayout.EAST);
	}

	private class MoveAction extends AbstractAction {
		private final int _delta;

		MoveAction(String name, int delta) {
			super(name);
			_delta = delta;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			int i = _list.getSelectedIndex();
			int j = i + _delta;
			// With three rows, Up on row 0 gives j = -1 and Down on row 2 gives j = 3, so both are
			// ignored. Down on row 1 removes index 1 and inserts it at 2.
			if (i < 0 || j < 0 || j >= _ids.size())
				return;
			Integer id = _ids.remove(i);
			_ids.add(j, id);
			// The selection follows the moved id, so pressing the button again keeps moving the
			// same product.
			_list.setSelectedIndex(j);
		}
	}

	void commit(MarketplaceModel model) {
		List<Integer> featured = model.getFeatured();
		// The model's list is cleared and refilled rather than replaced, so the same list object
		// keeps the new order.
		featured.clear();
		for (int i = 0; i < _ids.size(); i++)
			featured.add(_ids.get(i));
	}
}
