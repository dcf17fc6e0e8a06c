/*
 * Wraps one creature template so drag-and-drop or clipboard transfer can hand it over under the
 * single custom flavor FLAVOR, and gives back that same stored template object when it is asked
 * for.
 */
package com.calsatro.d20.dm.creature;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Carries one dragged creature template (from the creature library) within this application.
 */
public class CreatureTemplateTransferable implements Transferable {
	public static final DataFlavor FLAVOR = new DataFlavor(CreatureTemplate.class, "Creature Template");

	private final CreatureTemplate _template;

	public CreatureTemplateTransferable(CreatureTemplate template) {
		_template = template;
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
		// Any flavor other than FLAVOR, null included, is refused with UnsupportedFlavorException
		// rather than answered with null.
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return _template;
	}
}
