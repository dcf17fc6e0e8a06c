/*
 * Supplies the rows and cell text for a table listing one creature's resolved attacks. The
 * constructor copies each resolved attack into the backing list, and resolveValue formats to-hit,
 * name and damage for each cell through the app. applyLAF limits the to-hit column's width on a
 * MultiSortTable.
 */
package com.calsatro.d20.common.creature.view.attack.declare;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.TableColumnModel;

public class AttacksTableModel extends AbstractTableModelBackedByList{
	private static String BLANK="-";

	private final AbstractApp _app;

	private static class Cols {
		/**
		 * These indices must match the order of the COLS headers, since resolveValue and applyLAF
		 * use them to find columns.
		 */
		private static final int TOHIT = 0;
		private static final int NAME = 1;
		private static final int DAMAGE = 2;
	}

	public AttacksTableModel(AbstractApp app, AbstractCreatureInPlay creature){
		_app=app;

		ArrayList rows = new ArrayList();
		for (Iterator i = creature.resolveAllAttacks(app).iterator(); i.hasNext();) {
			DeclaredCreatureAttack attack = (DeclaredCreatureAttack) i.next();
			rows.add(attack);
		}
		assignList(rows);
	}

	private static final String[] COLS=new String[]{
		"TOHIT",
		"NAME",
		"DAMAGE"
	};

	public String[] declareColumns(){
		return COLS;
	}

	public Object resolveValue(Object row, int column) {
		DeclaredCreatureAttack declaredAttack=(DeclaredCreatureAttack) row;
		switch (column) {
		case Cols.TOHIT:
			return declaredAttack.formatToHit(_app);
		case Cols.NAME:
			return declaredAttack.formatName();
		case Cols.DAMAGE:
			return declaredAttack.formatDamage(_app);
		// Any column index beyond the three defined ones shows an empty string instead of failing.
		default:
			return "";
		}
	}

	public static void applyLAF(MultiSortTable table){
		TableColumnModel columns = table.getColumnModel();
		// Caps the to-hit column at 32 pixels wide; the other columns keep their default sizing.
		columns.getColumn(Cols.TOHIT).setMaxWidth(32);
	}
}
