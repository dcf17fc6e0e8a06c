/*
 * Wraps a single item template as a Transferable that offers exactly one flavor, so drag-and-drop
 * or clipboard code can hand the template over. The list constructor keeps only the list's first
 * entry.
 */
package com.calsatro.d20.common.item;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

/**
 * Carries one dragged item template (the first, when several were selected) within this
 * application.
 */
public class ItemTemplateTransferable implements Transferable {
	public static final DataFlavor FLAVOR = new DataFlavor(ItemTemplate.class, "Item Template");

	private final ItemTemplate _item;

	public ItemTemplateTransferable(ItemTemplate item) {
		_item = item;
	}

	public ItemTemplateTransferable(List<ItemTemplate> items) {
		// A null or empty list gives a transferable whose data is null, so receivers must handle a
		// null template.
		this(null == items || items.isEmpty() ? null : items.get(0));
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return FLAVOR.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return _item;
	}
}
