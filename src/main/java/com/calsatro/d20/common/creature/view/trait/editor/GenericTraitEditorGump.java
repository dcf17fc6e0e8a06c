package com.calsatro.d20.common.creature.view.trait.editor;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Point;

import javax.swing.table.AbstractTableModel;

/**
 * Popup editor for one field of a trait shown in a table. The fields edit a copy in _trait; OK
 * writes the result into the original through commit(GenericTrait) and refreshes the table.
 */
public abstract class GenericTraitEditorGump extends D20PopupGump {

	protected GenericTrait _trait;

	private GenericTrait _traitOriginal;

	private MultiSortTable _table;

	public final void trigger(AbstractApp app, GenericTrait trait, MultiSortTable context, Point pointClickedInTable) {
		_traitOriginal = trait;
		_trait = trait.makeCopy();
		_table = context;

		// The click point is relative to the table, so it is offset by the table's screen origin.
		Point pointTable = context.getLocationOnScreen();
		pointTable.translate(pointClickedInTable.x, pointClickedInTable.y);

		super.showWindow(app, context, pointTable);
	}

	@Override
	protected final void commit() throws UserVisibleException {
		commit(_traitOriginal);
		if (_table != null)
			((AbstractTableModel) _table.getModel()).fireTableDataChanged();
	}

	protected abstract void commit(GenericTrait traitOut) throws UserVisibleException;
}
