package com.calsatro.d20.common.item;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.D20FilterMVC;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An item table under a filter field. Every filter change narrows the table's rows to the items
 * the filter accepts.
 */
public class ItemTableWithFilterArea extends JComponent {
	private final GenericItemInventoryTable _table;
	private final D20FilterMVC _filter;

	public ItemTableWithFilterArea(GenericItemInventoryTable table) {
		_table = table;
		_filter = new D20FilterMVC();
		_filter.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				_table.accessModel().recognizeFilter(_filter.getFilter());
			}
		});

		setLayout(new BorderLayout(0, 2));
		add(_filter.buildView(), BorderLayout.NORTH);
		add(LAF.Area.sPane(_table), BorderLayout.CENTER);
	}

	public D20FilterMVC getFilter() {
		return _filter;
	}

	public boolean isFilterActive() {
		return _filter.hasFilter();
	}
}
