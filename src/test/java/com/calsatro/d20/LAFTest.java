/*
 * Tests two LAF helpers: findNext, which picks the next free numbered name, and
 * Table.OrderAndSelectionRetainer, which carries a table's selection across a change to its list.
 * The table test builds everything on the event thread through invokeAndWait and passes results
 * out through one-element arrays.
 */
package com.calsatro.d20;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class LAFTest {

	@Test
	void copiedMarkerNamesCountUpPastTakenOnes() {
		// "Door" and "Door 2" are taken, so counting goes on to 3.
		assertEquals("Door 3", LAF.findNext("Door", new HashSet<>(Arrays.asList("Door", "Door 2"))));
		// A name that already ends in 7 and is taken counts up from its own number to 8.
		assertEquals("Trap 8", LAF.findNext("Trap 7", new HashSet<>(Arrays.asList("Trap 7"))));
	}

	/**
	 * A one-column model whose cell value is the row's string itself.
	 */
	private static class Model extends AbstractTableModelBackedByList<String> {
		@Override
		public String[] declareColumns() {
			return new String[] { "Name" };
		}

		@Override
		public Object resolveValue(String row, int column) {
			return row;
		}
	}

	@Test
	@Timeout(20)
	void refreshedTableKeepsTheSameRowsSelected() throws Exception {
		Model model = new Model();
		List<String> regions = new ArrayList<>(Arrays.asList("Cave", "Hall", "Tower"));
		model.assignList(regions);
		MultiSortTable[] table = new MultiSortTable[1];
		int[][] selected = new int[1][];
		SwingUtilities.invokeAndWait(() -> {
			table[0] = LAF.Table.common();
			table[0].setModel(model);
			table[0].setSelectedModelRows(new int[] { 1 });
			// The retainer is made before the list changes, while Hall, row 1, is selected. After
			// Moat is inserted at index 0, row 1 holds Cave, so keeping the bare index would
			// select the wrong region.
			LAF.Table.OrderAndSelectionRetainer<String> retainer = new LAF.Table.OrderAndSelectionRetainer<>(table[0], model);
			regions.add(0, "Moat");
			retainer.conclude(regions);
			selected[0] = table[0].getSelectedModelRows();
		});
		// Compares against Hall's index in the model's own list rather than a fixed number.
		assertArrayEquals(new int[] { model.accessList().indexOf("Hall") }, selected[0]);
		// A row asked for past the end of a shorter list reads as empty.
		assertNull(model.getValueAt(4, 0));
	}
}
