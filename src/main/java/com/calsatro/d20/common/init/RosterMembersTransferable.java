/*
 * Wraps a list of UINs as drag or clipboard data under one custom flavor. getTransferData returns
 * that same list, and any other flavor is refused with UnsupportedFlavorException.
 */
package com.calsatro.d20.common.init;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;

/**
 * Carries the UINs of roster members dragged out of the roster, within this application.
 */
public class RosterMembersTransferable implements Transferable {
	/**
	 * The flavor's representation class is ArrayList, so a receiver casts the transfer data to an
	 * ArrayList of Long.
	 */
	public static final DataFlavor FLAVOR = new DataFlavor(ArrayList.class, "Roster Members");

	private final ArrayList<Long> _UINs;

	public RosterMembersTransferable(ArrayList<Long> UINs) {
		_UINs = UINs;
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
		return _UINs;
	}
}
