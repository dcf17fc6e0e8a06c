/*
 * Lists all given products sorted by name and narrows the list as the user types in the filter
 * field. peekSelected returns the single product the user picked. Every edit to the filter
 * rebuilds the list model from the sorted copy, so the visible order always follows that copy. OK
 * is accepted by double-click or the button, and recognizePressedOK raises a message when nothing
 * is selected.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Picks one marketplace product by name; typing narrows the list.
 */
final class MarketplaceProductChooserWRP extends D20OKCancelReadyPanel {
	private static final long serialVersionUID = 1L;

	private final List<MarketplaceProductModel> _all;
	private final DefaultListModel<MarketplaceProductModel> _listModel = new DefaultListModel<>();
	private final JList<MarketplaceProductModel> _list;
	private final JTextField _filter;

	MarketplaceProductChooserWRP(Map<String, MarketplaceProductModel> products) {
		// The products are copied into a new list before sorting. Collections.sort is stable, so
		// names that are equal ignoring case keep the map's iteration order.
		_all = new ArrayList<>(products.values());
		Collections.sort(_all, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));

		_list = new JList<>(_listModel);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				MarketplaceProductModel product = (MarketplaceProductModel) value;
				// Each row reads "name (id, publisher)". The cast holds because the list model
				// only ever receives MarketplaceProductModel values.
				String text = product.getName() + " (" + product.getId() + ", " + product.getPublisher() + ')';
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// A double-click acts as OK only when a row is selected.
				if (me.getClickCount() == 2 && !_list.isSelectionEmpty())
					doClick_OK();
			}
		});

		_filter = D20LF.T.field("", UpdateMarketplaceArea.FF);
		_filter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				applyFilter();
			}
		});
		// Fills the list with every product before anything is typed, since the empty filter
		// matches all.
		applyFilter();

		setLayout(new BorderLayout(0, 4));
		setBorder(D20LF.Brdr.padded(4));
		add(D20LF.Pnl.labeled("Filter ", _filter), BorderLayout.NORTH);
		add(LAF.Area.sPane(_list), BorderLayout.CENTER);
		setPreferredSize(new Dimension(420, 400));
		setResizable(true);
		setInitialFocusComponent(_filter);
	}

	private void applyFilter() {
		String filter = _filter.getText().trim().toLowerCase();
		// Clearing the model also drops the selection, so each keystroke unselects the chosen row.
		_listModel.clear();
		// A product is kept when its name contains the filter, ignoring case, or its id equals the
		// whole filter. For example, "12" keeps id "12" and a product named "Set 12", but not id
		// "123".
		for (MarketplaceProductModel product : _all)
			if (filter.isEmpty() || product.getName().toLowerCase().contains(filter) || product.getId().equals(filter))
				_listModel.addElement(product);
	}

	@Override
	public String getTitle() {
		return "Choose Product";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		if (null == _list.getSelectedValue())
			throw new UserVisibleException("Please select a Product.");
	}

	MarketplaceProductModel peekSelected() {
		return _list.getSelectedValue();
	}
}
