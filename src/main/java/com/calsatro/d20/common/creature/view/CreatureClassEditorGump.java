package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Point;

import javax.swing.table.AbstractTableModel;

/**
 * Popup editor for one field of a creature class shown in a table. OK writes the edit into the
 * class through commit(GenericCreatureClass) and refreshes the table.
 */
public abstract class CreatureClassEditorGump extends D20PopupGump {

	private GenericCreatureClass _class;

	private MultiSortTable _table;

	public final void trigger(AbstractApp app, GenericCreatureClass creatureClass, MultiSortTable context, Point pointClickedInTable) {
		_class = creatureClass;
		_table = context;

		// The click point is relative to the table, so it is offset by the table's screen origin.
		Point pointTable = context.getLocationOnScreen();
		pointTable.translate(pointClickedInTable.x, pointClickedInTable.y);

		super.showWindow(app, context, pointTable);
	}

	@Override
	protected final void commit() throws UserVisibleException {
		commit(_class);
		if (_table != null)
			((AbstractTableModel) _table.getModel()).fireTableDataChanged();
	}

	protected abstract void commit(GenericCreatureClass creatureClass) throws UserVisibleException;
}
